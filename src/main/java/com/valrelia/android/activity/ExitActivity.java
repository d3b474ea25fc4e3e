/*
 * Confirms leaving the game and hands the answer back to a thread waiting in SdkActivityHelper.
 * The waiter is found by the CallingPid extra: finishWithResult stores a JSON result under that
 * key in SdkActivityHelper.results, then wakes every thread waiting on the matching lock from
 * waitLocks.
 */
package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.widget.RoundImageViewByXfermode;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends BaseActivity {

	private Bundle extras;
	private Button confirmButton;
	private Button cancelButton;
	private TextView messageView;
	
	/**
	 * Stays 0 when no CallingPid extra is present, so the result is then filed under key 0.
	 */
	private int callingPid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ValreLia.getInstance()==null){
			finish();
			return;
		}
		
		setContentView(ResourceIds.LayoutIds.exit);
		findViewById(ResourceIds.IdRes.exit_content);
		
		messageView = (TextView) findViewById(ResourceIds.IdRes.exit_message);
		
		extras = getIntent().getExtras();
		if (extras != null) {
			try {
				callingPid = extras.getInt("CallingPid");
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);				
			}
			// The buttons are wired only when the intent extra is "gameout".
			if (extras.getString("intent").equals("gameout")) {
				messageView.setText(ResourceIds.StringIds.exit_game_message);
				RoundImageViewByXfermode mLogoIcon = (RoundImageViewByXfermode) findViewById(ResourceIds.IdRes.exit_logo);
				
	    		confirmButton = (Button)findViewById(ResourceIds.IdRes.exit_confirm);
	    		cancelButton = (Button)findViewById(ResourceIds.IdRes.exit_cancel);

				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirming reports result 1 with the quit message.
						JSONObject retval = new JSONObject();
						try {
							retval.put("result", 1);
							retval.put("message", "用戶退出遊戲");
						} catch (JSONException e) {
							LogUtils.printExceptionStackTrace(e);
						}
						finishWithResult(retval);
					}
				});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						return;		
					}
				});
			}
		}
		
	}
	
	/**
	 * Back reports the same result as the confirm button, so leaving by back also counts as
	 * quitting.
	 */
	@Override
	public void onBackPressed()
	{
		JSONObject retval = new JSONObject();
		try {
			retval.put("result", 1);
			retval.put("message", "用戶退出遊戲");
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishWithResult(retval);
	}
	
	protected void finishWithResult(JSONObject result)
	{
		// The result is stored before the notify so a woken waiter can read it at once; a null
		// result leaves results untouched.
		if (result != null) {
			SdkActivityHelper.results.put(callingPid, result.toString());
		}
		
		Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
		try {
			// notifyAll needs the lock's monitor, hence the synchronized block on the same Integer
			// taken from waitLocks.
			synchronized(lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

}
