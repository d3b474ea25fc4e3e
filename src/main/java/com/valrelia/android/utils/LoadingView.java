/*
 * Shows the phone-region list as an AlertDialog while swapping form views, and writes the user's
 * choice into shared static state. show builds the dialog from AreaCodes.countryCache. A click
 * stores the chosen index in AreaCodes.defaultRegion and puts the name in target, and every close
 * runs restore.
 */
package com.valrelia.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.valrelia.android.model.ErrorInfo;

import java.util.List;

/**
 * Region picker of the register form: show() swaps hideView for progressView and lists the
 * AreaCodes regions; the chosen region's name goes into target and becomes
 * AreaCodes.defaultRegion (the region the form submits). On close, restoreView is shown again.
 */
public class LoadingView {

    private final Context context;
    private final TextView target;
    private final View hideView;
    private final View progressView;
    private final View restoreView;
    /**
     * Null until the first show; each later show builds a new dialog unless this one is still
     * visible.
     */
    private AlertDialog dialog;

    public LoadingView(Context context, TextView target, View hideView, View progressView, View restoreView) {
        this.context = context;
        this.target = target;
        this.hideView = hideView;
        this.progressView = progressView;
        this.restoreView = restoreView;
    }

    public void show() {
        if (dialog != null && dialog.isShowing()) {
            // Opening again while the dialog is visible does nothing, so a double tap shows only
            // one dialog.
            return;
        }
        setVisibility(hideView, View.GONE);
        setVisibility(progressView, View.VISIBLE);

        final List<ErrorInfo> regions = AreaCodes.countryCache;
        String[] names = new String[regions.size()];
        for (int i = 0; i < names.length; i++) {
            // Each row is the name, a space, a plus sign and the dial code, such as Taiwan +886
            // with the default list.
            names[i] = regions.get(i).getMessage() + " +" + regions.get(i).getStatus();
        }
        dialog = new AlertDialog.Builder(context)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // which is an index into regions, the same list the rows were built from.
                        AreaCodes.defaultRegion = which;
                        if (target != null) {
                            target.setText(regions.get(which).getMessage());
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Runs on every close, whether it follows a pick, a cancel or dismiss().
                        restore();
                    }
                })
                .create();
        dialog.show();
    }

    /** Closes the picker and restores the form; safe when never shown. */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Also called directly, so the views are restored even when the dialog was never shown;
        // after a real close it runs twice, which only repeats the same visibility changes.
        restore();
    }

    private void restore() {
        // hideView is not made visible here; restoreView is shown in its place.
        setVisibility(progressView, View.GONE);
        setVisibility(restoreView, View.VISIBLE);
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
