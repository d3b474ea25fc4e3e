/*
 * Exposes methods that JavaScript in a WebView can call once this object is added with
 * addJavascriptInterface; only methods marked @JavascriptInterface are visible to the page. Each
 * acts on the hosting Activity. It can close it, close it with result code 3002 and a "type_js"
 * extra, open an image chooser, or report a page load failure to a listener.
 */
package com.valrelia.android.model;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.webkit.JavascriptInterface;

import com.valrelia.android.activity.CustomServiceCenterActivity;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;

public class WebJsBridge {

    private Activity activity;
    private PageFailedListener pageFailedListener;

    public WebJsBridge(Activity activity) {
        this.activity = activity;
    }

    public void setPageFailedListener(PageFailedListener pageFailedListener) {
        this.pageFailedListener = pageFailedListener;
    }

    @JavascriptInterface
    public void closeWeb() {
        activity.finish();
    }

    @JavascriptInterface
    public void loadPageFailed() {
        // With no listener set, the call is ignored.
        if (pageFailedListener != null)
            pageFailedListener.onPageFailed();
    }

    @JavascriptInterface
    public void finish() {
        // "1" here and "0" from goBackNative let the activity that started this one tell the two
        // exits apart by the "type_js" extra.
        finishWithResult(activity, "1");
    }

    @JavascriptInterface
    public void goBackNative() {
        finishWithResult(activity, "0");
    }

    @JavascriptInterface
    public void addImage() {
        // The chooser only starts when write-storage permission is granted; otherwise a toast is
        // shown and nothing else happens.
        boolean hasPermission = activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Intent target = Intent.createChooser(intent, "Image Chooser");
            // The picked image comes back to the activity's onActivityResult with request code
            // CustomServiceCenterActivity.CHOOSE_IMAGE.
            activity.startActivityForResult(target, CustomServiceCenterActivity.CHOOSE_IMAGE);
        } else {
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.no_storage_permission));
        }
    }

    private void finishWithResult(Activity activity, String type_js) {
        Intent intent = new Intent();
        intent.putExtra("type_js", type_js);
        activity.setResult(3002, intent);
        activity.finish();
    }

    public interface PageFailedListener {
        void onPageFailed();
    }
}
