/*
 * Answers one request from another component without user interaction and then closes itself. The
 * intent extras carry a CallingPid, used as the key into SdkActivityHelper's shared results and
 * waitLocks maps, and an action: checklogin, valrelia_logout or getuserinfo. checklogin is used
 * when the action is missing or empty. onCreate builds a JSON answer for the action and stores it
 * in results under that pid, then notifyAndFinish wakes every thread waiting on the lock
 * registered under the same pid. Any unrecognised action gets the default not-logged-in answer
 * with error code 3001.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.valrelia.android.ValreLia;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.login.LoginManager;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;

import org.json.JSONObject;

public class LoadingActivity extends Activity {
    private Context context = LoadingActivity.this;
    private Bundle extras;
    /**
     * Source of the stored tourist account read by getuserinfo.
     */
    private TouristLoginPreference accountStore;

    /**
     * Key shared with the caller through both maps; 0 when the extra is absent.
     */
    private int mCallingPid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ValreLia sdk = ValreLia.getInstance();
        if (sdk == null) {
            this.finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutIds.loading);

        accountStore = new TouristLoginPreference(context);
        // getExtras is read without a null check, so the starting intent must carry extras.
        extras = getIntent().getExtras();

        mCallingPid = extras.getInt("CallingPid", 0);
        String action = extras.getString("action");

        if (action == null || action.equals("")) {
            action = "checklogin";
        }

        context = LoadingActivity.this;

        // Any earlier answer for this pid is dropped first, so a waiter never reads a stale
        // result.
        SdkActivityHelper.results.remove(mCallingPid);

        JSONObject json = null;

        // Default answer, result -1 with error code 3001, kept for actions that match none of the
        // branches below.
        try {
            json = new JSONObject();
            json.put("result", -1);
            json.put("error_msg", getResources().getString(ResourceIds.StringIds.not_logged_in));
            json.put("error_code", 3001);

        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }

        String answer = json.toString();

        if (action.equalsIgnoreCase("checklogin")) {
            try {

                // result is 1 in every path; logined is the string 'true' when either a normal
                // user or a tourist is logged in, and 'false' otherwise, including when a check
                // throws.
                json = new JSONObject();

                boolean userLogin = LoginManager.checkIsLogined(context);
                boolean touristLogin = LoginManager.checkIsTouristLogined(context);
                LogUtils.d("resTourist", touristLogin + "");

                if (userLogin) {
                    json.put("result", 1);
                    json.put("logined", String.valueOf(userLogin));
                } else {
                    if (touristLogin) {
                        json.put("result", 1);
                        json.put("logined", String.valueOf(touristLogin));
                    } else {
                        json.put("result", 1);
                        json.put("logined", String.valueOf(false));
                    }
                }

            } catch (Exception e) {
                try {
                    json = new JSONObject();
                    json.put("result", 1);
                    json.put("logined", "false");
                } catch (Exception e1) {
                    LogUtils.printExceptionStackTrace(e1);
                }

            }
            answer = json.toString();

        } else if (action.equalsIgnoreCase("valrelia_logout")) {
            json = null;

            try {

                // Both the user and the tourist sessions are cleared. On success result is the
                // string '1' with a tips message; on failure it is the number -1 with error code
                // 3003, so readers must accept both types.
                LoginManager.loginoutUser(context);
                LoginManager.loginoutTourist(context);

                json = new JSONObject();
                json.put("result", "1");
                json.put("tips",
                        getResources().getString(
                                ResourceIds.StringIds.logout_success));

            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
                try {
                    json = new JSONObject();
                    json.put("result", -1);
                    json.put("error_msg", getResources().getString(
                            ResourceIds.StringIds.logout_failed));
                    json.put("error_code",
                            3003);
                } catch (Exception e1) {
                    LogUtils.printExceptionStackTrace(e1);
                }

            }
            answer = json.toString();

        }
        else if (action
                .equalsIgnoreCase("getuserinfo")) {
            try {

                // 获取游客登录信息
                TouristUserParceable tourist = this.accountStore.getTourist();

                // 判断游客是否登录
                boolean touristLogin = LoginManager.checkIsTouristLogined(tourist);

                // 判断是否登录
                boolean userLogin = LoginManager.checkIsLogined(context);

                // A logged-in tourist takes priority over a logged-in user, and the tourist's
                // nickname is reported as username. With neither logged in, or on any exception,
                // the answer is result -1 with error code 3002.
                if (touristLogin) {

                    json = new JSONObject();
                    json.put("result", "1");
                    json.put("uid", tourist.uid);
                    json.put("username", tourist.nickname);
                    json.put("access_token", tourist.access_token);
                    json.put("avatar", tourist.avatar);
                    json.put("s_avatar", tourist.s_avatar);
                    json.put("expire_times", tourist.expire_in);
                    json.put("refresh_token", tourist.refresh_token);
                    json.put("last_login_time", tourist.last_login_time);

                    LogUtils.d("result", answer);
                } else {

                    if (userLogin) {
                        UserParcelable user = new LoginPreference(context).getUser();
                        json = new JSONObject();
                        json.put("result", "1");
                        json.put("uid", user.uid);
                        json.put("username", user.username);
                        json.put("access_token", user.access_token);
                        json.put("avatar", user.avatar);
                        json.put("s_avatar", user.s_avatar);
                        json.put("expire_times", user.expire_in);
                        json.put("refresh_token", user.refresh_token);
                        json.put("last_login_time", user.last_login_time);
                    } else {
                        json = new JSONObject();
                        json.put("result", -1);
                        json.put("error_msg", getResources().getString(ResourceIds.StringIds.not_logged_in));
                        json.put("error_code", 3002);
                    }
                }

                answer = json.toString();

            } catch (Exception e) {
                json = new JSONObject();
                try {
                    json.put("result", -1);
                    json.put("error_msg", getResources().getString(ResourceIds.StringIds.not_logged_in));
                    json.put("error_code", 3002);
                } catch (Exception e1) {
                    LogUtils.printExceptionStackTrace(e1);
                }
                answer = json.toString();
            }
        }

        // The answer must be in the map before the lock is notified, so a woken waiter finds it.
        SdkActivityHelper.results.put(mCallingPid, answer);

        notifyAndFinish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A press outside the window is consumed here, so the default Activity handling, which can
        // finish the activity on an outside touch, never sees it.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && isOutsideWindow(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOutsideWindow(Activity activity, MotionEvent event) {
        // The window bounds are widened by the touch slop on each side; e.g. with width 600 and
        // slop 16, x = -10 counts as inside and x = 620 as outside, since it exceeds 616.
        int windowSlop = ViewConfiguration.get(activity)
                .getScaledWindowTouchSlop();
        View decor = activity.getWindow().getDecorView();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (x < 0 - windowSlop || y < 0 - windowSlop
                || x > width + windowSlop || y > height + windowSlop) {
            return true;
        }
        return false;
    }

    protected void notifyAndFinish() {
        // notifyAll is called while holding the lock's monitor, as Object requires. Any exception,
        // including one from a pid with no registered lock, is printed so finish still runs.
        Integer lock = SdkActivityHelper.waitLocks.get(mCallingPid);
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
