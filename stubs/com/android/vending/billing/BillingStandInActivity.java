// Stand-in for the Play Store purchase screen: returns the result the billing stand-in put in its intent.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BillingStandInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtras(getIntent());
		// No dialog, unlike Play Store: finishes at once.
		setResult(getIntent().getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
