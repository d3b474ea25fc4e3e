package com.valrelia.android;

import android.app.AlertDialog;

import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.utils.ResourceIds;

/**
 * Must run on a looper thread; ValreLia posts it through its handler. Confirming and cancelling
 * both end in onError 2002.
 */
class ShowErrorDialogTask implements Runnable {

	final CallbackListener listener;
	final ValreLia sdk;

	ShowErrorDialogTask( ValreLia sdk, CallbackListener listener) {
		this.sdk = sdk;
		this.listener = listener;
	}

	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(sdk.context);
		// These calls pass string resource ids, not resolved text.
		builder.setTitle(ResourceIds.StringIds.network_error_title);
		builder.setMessage(ResourceIds.StringIds.network_error_message);
		builder.setPositiveButton(ResourceIds.StringIds.network_error_confirm, new DialogPositiveListener(this));
		builder.setOnCancelListener(new DialogCancelListener(this));
		builder.show();
	}
}
