/*
 * A Dialog whose whole view tree is built in onCreate: a rounded white panel holding the message
 * and one or two equal-width buttons. The message is kept in a field, so setMessage before show is
 * applied when the views are built and applied immediately afterwards. Each button dismisses
 * first, then calls the listener if one is set.
 */
package com.valrelia.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message dialog built in code: confirm + cancel (withCancel true) or a single OK button.
 * setMessage works before and after show().
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Fixed at construction. onCreate reads it to decide whether a cancel button is added.
     */
    private final boolean withCancel;
    private ConfirmListener confirmListener;
    private TextView messageView;
    /**
     * Holds the text until messageView exists, since messageView stays null before onCreate.
     */
    private String message;

    public ConfirmDialog(Activity activity, boolean withCancel) {
        super(activity);
        this.withCancel = withCancel;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes first here, and it
        // removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        float density = getContext().getResources().getDisplayMetrics().density;
        // 16 dp in pixels. At density 2.0 pad is 32 px, so the message gets 16 px above and 32 px
        // below.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // 8 dp corners. The window background is made transparent at the end of onCreate so only
        // this rounded panel shows.
        background.setCornerRadius(8 * density);
        root.setBackgroundDrawable(background);

        messageView = new TextView(getContext());
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(16);
        messageView.setGravity(Gravity.CENTER);
        // A 240 dp minimum, 480 px at density 2.0, keeps a short message from producing a narrow
        // dialog.
        messageView.setMinWidth((int) (240 * density));
        messageView.setPadding(0, pad / 2, 0, pad);
        if (message != null) {
            messageView.setText(message);
        }
        root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (withCancel) {
            Button cancel = new Button(getContext());
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the callback leaves the listener free to open another
                    // dialog or finish the activity.
                    dismiss();
                    if (confirmListener != null) {
                        confirmListener.onCancel();
                    }
                }
            });
            // Width 0 with weight 1 splits the row evenly: two buttons get half each, and a lone
            // OK button gets the full width.
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        Button confirm = new Button(getContext());
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // Guarded against a null window. The transparent background lets the panel's rounded
        // corners show.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
    }
}
