/*
 * Shows a billing notice and answers the caller once it is acknowledged. onCreate copies the
 * caller's extras into AppInfo and callingPid when the "intent" extra is "point". The confirm
 * button and the back key both go through onBackPressed, which sends {"result":"1"} via
 * sendResult. sendResult stores the JSON string in SdkActivityHelper.results under callingPid,
 * wakes the lock held in SdkActivityHelper.waitLocks for that pid, and finishes.
 */
package com.valrelia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计费告知
 *
 */
public class PointActivity extends BaseActivity {

    private int callingPid;
    private Button confirmButton;
    private TextView pointTitle;
    private Bundle extras;

    /**
     * 向调用方发回结果
     *
     * @param data 结果数据
     */
    protected void sendResult(JSONObject data) {
        // 通知给客户端应用
        if (data != null) {
            SdkActivityHelper.results.put(callingPid, data.toString());
        }
        // A missing lock for callingPid makes synchronized throw NullPointerException. The catch
        // takes it and finish still runs.
        Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        finish();
    }

    /**
     * 回退控制
     */
    @Override
    public void onBackPressed() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The result is the string "1", not the number -1 that the error answers use.
            jsonObject.put("result", "1");
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        sendResult(jsonObject);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This exit stores no result and wakes no lock.
        if (ValreLia.getInstance() == null) {
            finish();
            return;
        }

        setContentView(LayoutIds.activity_point);

        Intent intent = getIntent();
        extras = intent.getExtras();

        // Views and listeners are set up only for an "intent" extra of "point".
        if (extras != null && extras.getString("intent").equals("point")) {

            // 调用方发送过来的信息
            AppInfo.appId = extras.getString("appId");
            AppInfo.distributor = extras.getString("channel");
            AppInfo.serverId = extras.getString("serverId");
            AppInfo.merchantId = extras.getString("merchantId");
            AppInfo.deviceId = extras.getString("key");
            AppInfo.appKey = extras.getString("appKey");
            callingPid = extras.getInt("CallingPid");

            pointTitle = (TextView) findViewById(IdRes.title_text);

            pointTitle.setText(StringIds.point_title);

            confirmButton = (Button) findViewById(IdRes.point_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
}
