/*
 * Shows a game notice fetched from the server, then opens the switch-user login through
 * SdkActivityHelper or answers the caller with an error. onCreate copies the caller's extras into
 * the static AppInfo fields and callingPid, shows a progress dialog and starts loadNotice on
 * SdkLoader.executor. The notice's reply decides whether text or a remote image is shown, whether
 * back is allowed, or whether the screen leaves at once. Answers go through sendResult, which
 * stores a JSON string in SdkActivityHelper.results under callingPid and wakes that pid's lock in
 * SdkActivityHelper.waitLocks. resultSent records that an answer or login handoff already
 * happened, so onDestroy sends a cancel only when nothing was sent.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.SdkLoader.ApiClient;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.Notice;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.ImageUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.RoundImageViewByXfermode;

import org.json.JSONObject;

/**
 * 游戏公告
 *
 */
public class NoticeActivity extends BaseActivity {
    /**
     * It keys both the stored result and the wait lock that the calling process blocks on.
     */
    private int callingPid;
    /**
     * Intent extras; checked for null and for an "intent" value of "notice" before any field is
     * read from them.
     */
    private Bundle extras;
    /**
     * Set to this activity in onCreate; onBackPressed casts it back to Activity to build an
     * SdkActivityHelper.
     */
    private Context context;
    private TextView titleText;
    private TextView noticeText;
    /**
     * Parent of the text and the image. It is hidden in onCreate and shown only when the notice
     * has content type 1 or 2.
     */
    private View noticeContainer;
    private RoundImageViewByXfermode noticeImage;
    private Button closeButton;
    /**
     * Set from the notice's canBack flag, where only 1 keeps it true. It decides whether
     * onBackPressed opens the login or answers error 91001. It starts true, so back works before
     * the notice arrives.
     */
    private boolean canGoBack = true;

    /**
     * Set by each path that has already answered or handed over to login; onDestroy reads it to
     * avoid a second answer.
     */
    private boolean resultSent = false;

    /**
     * 公告加载失败时调用，结束公告界面
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is a field created with the activity on the main thread, so a message
            // posted from loadNotice's background thread is handled here on the main thread. A
            // failed notice fetch is not reported as an error: it opens the switch-user login for
            // callingPid as if the notice had been closed.
            new SdkActivityHelper(NoticeActivity.this).openSwitchUserLogin(callingPid, false);
            resultSent = true;
            finish();
        }
    };

    /**
     * 向调用方发回错误信息，根据错误码错误信息来自定义
     *
     * @param code 错误码
     * @param msg 错误信息
     */
    private void sendError(int code, String msg) {
        // The JSON carries result -1 plus the code and message. A put that throws is only logged,
        // and whatever fields were added still go to sendResult, which also finishes the screen.
        JSONObject data = new JSONObject();
        try {
            data.put("result", -1);
            data.put("error_code", code);
            data.put("error_msg", msg);
        } catch (Exception ex) {
            LogUtils.printExceptionStackTrace(ex);
        }
        sendResult(data);
    }

    /**
     * 加载远端图片
     *
     * @param iv imageview
     * @param imageUrl 图片Url
     */
    private void loadImageInto(View iv, String imageUrl) {
        // Fetches the bitmap on SdkLoader.executor and sets it on the main thread in
        // onPostExecute. On failure the bitmap is null and a toast joins the image_load_failed
        // text with the error text. Codes other than -1 take their text from
        // ValreLiaExceptionCode.getErrorMessage, while -1 keeps the exception's own message.
        new AsyncTask<View , String , Bitmap>() {
            private ImageView imageV;
            @Override
            protected Bitmap doInBackground(View... params) {
                // Kept in a field of the task so that onPostExecute can reach the view.
                imageV = (ImageView) params[0];
                try {
                    return ApiClient.loadImage(context, imageUrl);
                } catch (ValreLiaExceptionCode ex) {
                    LogUtils.printExceptionStackTrace(ex);
                    int error = ex.mCode;
                    String errMsg = ex.getMessage();
                    if (ex.mCode != -1) {
                        errMsg = ValreLiaExceptionCode.getErrorMessage(error);
                    }
                    publishProgress(getResources().getString(StringIds.image_load_failed) + errMsg);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Also called with null after a failed load; what that does is left to ImageUtils.
                ImageUtils.setImageBitmap(imageV, result);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values == null)
                    return;
                ToastUtils.show(context, values[0]);
            }
        }.executeOnExecutor(SdkLoader.executor, iv);
    }

    /**
     * load游戏公告
     */
    private void loadNotice() {
        // On failure doInBackground posts to timeoutHandler and returns null, so onPostExecute
        // only dismisses the progress dialog and the handler takes over.
        new AsyncTask<Void, String, Notice>() {
            @Override
            protected Notice doInBackground(Void... params) {
                Notice notice;
                try {
                    notice = ApiClient.getNotice(context);
                    LogUtils.d("notice", notice.toString());
                    return notice;
                } catch (ValreLiaExceptionCode ex) {
                    LogUtils.printExceptionStackTrace(ex);
                    int error = ex.mCode;
                    String errMsg = ex.getMessage();
                    if (ex.mCode != -1) {
                        errMsg = ValreLiaExceptionCode.getErrorMessage(error);
                    }
                    LogUtils.d(errMsg);
                    timeoutHandler.sendMessage(new Message());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Notice result) {
                DialogUtils.dismissProgress();
                if (result != null) {
                    int noticeSwitch =  result.getSwitch();
                    int canBack = result.getCanBack();
                    if (canBack == 1) {
                        canGoBack = true;
                    } else {
                        canGoBack = false;
                    }
                    // Switch 1 shows content: type 1 fills the text and type 2 loads the image
                    // URL, while any other type leaves the container hidden. A switch other than 1
                    // leaves through onBackPressed. With canBack 1 that opens the login; with any
                    // other canBack it answers error 91001.
                    if (noticeSwitch == 1) {
                        int contentType = result.getContentType();
                        if (contentType == 1 ) {
                            String content = result.getContent();
                            noticeText.setText(content);
                            noticeContainer.setVisibility(View.VISIBLE);
                            noticeText.setVisibility(View.VISIBLE);
                        } else if (contentType == 2) {
                            String imgUrl = result.getImageUrl();
                            loadImageInto(noticeImage, imgUrl);
                            noticeContainer.setVisibility(View.VISIBLE);
                            noticeImage.setVisibility(View.VISIBLE);
                        }

                    } else {
                        onBackPressed();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values == null) {
                    return;
                }
                ToastUtils.show(context, values[0]);
            }
        }.executeOnExecutor(SdkLoader.executor);

    }

    /**
     * 发送结果
     *
     * @param data 结果数据
     */
    protected void sendResult(JSONObject data) {
        // 通知给客户端应用
        if (data != null) {
            // The string is written before the lock is woken, so the waiting side finds it under
            // this pid.
            SdkActivityHelper.results.put(callingPid, data.toString());
        }
        Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
        try {
            // If no lock is registered for callingPid, synchronizing on null throws
            // NullPointerException. The catch takes it and the screen still finishes.
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        resultSent = true;

        finish();
    }

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        int errCode;
        String errMsg;
        // When back is allowed, the screen hands over to the switch-user login. If that throws, it
        // answers 6001 with the cancelled text instead. When back is forbidden, it answers 91001,
        // which also finishes the screen through sendResult.
        if (canGoBack) {
            try {
                SdkActivityHelper helper= new SdkActivityHelper((Activity) context);
                helper.openSwitchUserLogin(callingPid, false);
                resultSent = true;
                finish();
                return;
            }catch(Throwable t){
                errCode = 6001;
                errMsg = getResources().getString(StringIds.operation_cancelled);
                sendError(errCode, errMsg);
            }
        } else {
            errCode = 91001;
            errMsg = getResources().getString(StringIds.notice_back_forbidden);
            sendError(errCode, errMsg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no SDK instance the screen leaves before any layout or extras are read, and
        // onDestroy then answers 6001.
        if (ValreLia.getInstance() == null) {
            finish();
            return;
        }
        setContentView(LayoutIds.activity_notice);

        context = this;

        Intent intent = getIntent();
        extras = intent.getExtras();
        // Only an "intent" extra of "notice" loads anything. Otherwise the screen stays on the
        // empty layout with no progress dialog.
        if (extras != null && extras.getString("intent").equals("notice")) {

            try {
                // 调用方发送过来的信息
                AppInfo.appId = extras.getString("appId");
                AppInfo.distributor = extras.getString("channel");
                AppInfo.serverId = extras.getString("serverId");
                AppInfo.merchantId = extras.getString("merchantId");
                AppInfo.deviceId = extras.getString("key");
                AppInfo.appKey = extras.getString("appKey");
                callingPid = extras.getInt("CallingPid");
            } catch (Exception ex) {
                LogUtils.printExceptionStackTrace(ex);
            }

            noticeContainer = findViewById(IdRes.notice_content_layout);
            noticeText = (TextView) findViewById(IdRes.notice_text);
            noticeImage = (RoundImageViewByXfermode) findViewById(IdRes.notice_image);
            closeButton = (Button) findViewById(IdRes.notice_close);
            titleText = (TextView) findViewById(IdRes.title_text);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button runs the same path as the back key, so it obeys canGoBack.
                    onBackPressed();
                }
            });
            titleText.setText(getResources().getString(StringIds.notice_title));
            noticeContainer.setVisibility(View.GONE);
            DialogUtils.showProgress(context,
                    null,
                    StringIds.loading,
                    true,
                    false);

            loadNotice();
        }
    }

    @Override
    protected void onDestroy() {
        if (timeoutHandler != null) {
            // Drops a pending timeout message, so its handler cannot open the login after the
            // screen is gone.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        DialogUtils.dismissProgress();
        // This covers exits that never answered, such as the early finish in onCreate. It sends
        // 6001 under this screen's callingPid.
        if (!resultSent) {
            int errCode = 6001;
            String errMsg = getResources().getString(StringIds.operation_cancelled);
            sendError(errCode, errMsg);
        }
        super.onDestroy();
    }
}
