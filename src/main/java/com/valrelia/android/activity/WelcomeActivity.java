/*
 * Shows the signed-in user's name and avatar for a few seconds, then hands a login result back to
 * a caller that is waiting on a lock. onCreate copies the caller's settings from the intent extras
 * into AppInfo, fills the views, wires the logout button and starts FinishThread. After the delay,
 * FinishThread runs onBackPressed on the UI thread, which builds a JSON result from the stored
 * user and passes it to sendResult. sendResult stores the result in SdkActivityHelper.results
 * under pId and wakes whoever waits on that pId's lock. The isFinished flag stops a second result
 * once a result has been sent or logout has run.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds.DrawableIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	private UserParcelable mUser;
	private LoginPreference loginPreference;
	private ImageView mAvatar;
	private Bundle extras;
	/**
	 * Read from the "CallingPid" extra; keys both the result map and the wait lock in
	 * SdkActivityHelper.
	 */
	private int pId;
	private TextView logoutBtn;
	private TextView nickname;
	/**
	 * Set by sendResult and by logout, so a later back press, including the timer's, sends
	 * nothing.
	 */
	private boolean isFinished = false;

	@Override
	public void onBackPressed() {
		if (isFinished) {
			return;
		}
		boolean isLogined = com.valrelia.android.SdkLoader.utils
				.checkIsLogined(mContext);
		JSONObject res = new JSONObject();
		// When no user is logged in, nothing is sent and the screen is not finished here.
		if (isLogined) {
			mUser = loginPreference.getUser();
			String id = String.valueOf(mUser.uid);
			// Fallbacks: nickname falls back to the uid, and username falls back to that. For
			// example, with username empty and nickname "Ann" both fields are "Ann"; with both
			// empty and uid 42 both are "42".
			String nicknameOrId = (!TextUtils.isEmpty(mUser.nickname)) ? mUser.nickname
					: id;
			String displayName = !TextUtils.isEmpty(mUser.username) ? mUser.username
					: nicknameOrId;
			try {
				res.put("result", "1");
				res.put("uid", id);
				res.put("username", displayName);
				res.put("nickname", nicknameOrId);
				res.put("access_token", mUser.access_token);
				res.put("expire_times", mUser.expire_in);
				// Platform 0 sends the user's own refresh token; any other platform sends the
				// third-party access key instead.
				res.put("refresh_token",
						(mUser.platform == 0) ? mUser.refresh_token
								: mUser.third_accessKey);
				sendResult(res);
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an SDK instance the screen closes before any layout or state is set up.
		if (ValreLia.getInstance() == null) {
			finish();
			return;
		}
		setContentView(LayoutIds.welcome);
		// Pins the window to the top of the screen.
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.gravity = Gravity.TOP;
		getWindow().setAttributes(wl);
		loginPreference = new LoginPreference(mContext);
		extras = getIntent().getExtras();
		logoutBtn = (TextView) findViewById(IdRes.logout);
		nickname = (TextView) findViewById(IdRes.nickname);
		mAvatar = (ImageView) findViewById(IdRes.avatar);
		if (extras != null) {
			// Only the "welcome" intent copies the app settings and fills the views; the logout
			// listener is wired whenever extras exist.
			if (extras.getString("intent").equals("welcome")) {
				try {
					AppInfo.appId = extras.getString("appId");
					AppInfo.distributor = extras.getString("channel");
					AppInfo.serverId = extras.getString("serverId");
					AppInfo.merchantId = extras.getString("merchantId");
					AppInfo.deviceId = extras.getString("key");
					AppInfo.appKey = extras.getString("appKey");
					pId = extras.getInt("CallingPid");
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				UserParcelable user = loginPreference.getUser();
				// Display name order: nickname, then username, then the uid as text.
				String displayName = user.nickname;
				if (TextUtils.isEmpty(displayName)) {
					displayName = user.username;
				}
				if (TextUtils.isEmpty(displayName)) {
					displayName = "" + user.uid;
				}
				nickname.setText(displayName);
				mUser = loginPreference.getUser();
				loadImageAsync(mAvatar, mUser.avatar, DrawableIds.defaultAvatar);
			}
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the login and opens the switch-user login for the same caller pId.
					// Marking the screen finished means no welcome result is sent for this caller.
					com.valrelia.android.SdkLoader.utils.loginout(mContext);
					SdkActivityHelper helper = new SdkActivityHelper((Activity) mContext);
					helper.openSwitchUserLogin(pId, true);
					isFinished = true;
					finish();
				}
			});
		}
		// Starts even when extras are null, so the delayed back press always runs.
		new FinishThread(this).start();
	}

	protected void sendResult(JSONObject res) {
		if (res != null) {
			// Stored before the notify so the woken waiter finds the result under its pId.
			SdkActivityHelper.results.put(pId, res.toString());
		}
		Integer lock = SdkActivityHelper.waitLocks.get(pId);
		// Any failure to notify is printed, and the screen still finishes.
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isFinished = true;
		finish();
	}

	// Closes the welcome screen after a short delay.
	static class FinishThread extends Thread {
		private Activity mActivity;

		public FinishThread(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		public void run() {
			try {
				// After 3000 ms, the simulated back press sends the result unless the screen
				// already finished. It runs on the UI thread, as back and logout do, so the finished
				// flag is checked and set on one thread.
				sleep(3000);
				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.onBackPressed();
						}
					});
				}
			} catch (InterruptedException e) {
				LogUtils.printExceptionStackTrace(e);
			}
		}

	}
}
