/*
 * Shows a one-button alert dialog and a spinner progress dialog. The progress dialog and the
 * context it was made for live in static fields, so dismissProgress closes whatever showProgress
 * opened last. A call with the same context reuses and reconfigures the existing dialog, while a
 * different context gets a new one.
 */
package com.valrelia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Dialog显示
 * 
 * 
 */
public class DialogUtils {

    private static Activity progressActivity;
    private static ProgressDialog progressDialog;


    /**
     * Dialog
     * 
     * @param activity
     * @param title
     * @param message
     * @param iconId
     */
    public static void showAlertDialog(final Activity activity, String title, String message, int iconId) {
        // A null activity shows nothing instead of failing.
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(iconId);
        builder.setTitle(title);
        builder.setMessage(message);

        // With a null listener the OK button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    /**
     * ProgressDialog表示
     * 
     * @param context
     * @param title the dialog's title, or null
     * @param resid the text shown beside the spinner
     * @param indeterminate
     * @param cancelable
     */
    public static void showProgress(final Context context, CharSequence title, int resid, boolean indeterminate,
            boolean cancelable) {

        // Contexts are compared by identity; the context must be an Activity, because it is cast
        // below after the new dialog has already been stored.
        if (progressActivity != context) {
            progressDialog = new ProgressDialog(context, ResourceIds.StyleIds.progressDialogTheme);
            progressActivity = (Activity) context;
        }
        String message = context.getResources().getString(resid);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelable);
        progressDialog.show();
    }

    /**
     * ProgressDialog消除
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismissal is skipped while the owning activity is finishing, and any exception
                // is logged rather than thrown.
                if (progressActivity != null && !progressActivity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

}
