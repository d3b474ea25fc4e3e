/*
 * An ImageView holding a two-state status, showing the framework up arrow for SHOW and the down
 * arrow for HIDE. A click flips the status, redraws, then notifies the listener. setStatus redraws
 * without notifying. Every constructor runs init, which draws the starting arrow and installs the
 * click handler.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Drop-down arrow: a click toggles SHOW/HIDE and tells the listener. setStatus only changes the
 * arrow (it does not call the listener).
 */
public class SwitchImg extends ImageView {

    public static final int SHOW = 1;
    public static final int HIDE = 0;

    public interface OnStatusChangeListener {
        void OnStatusChange(View v, int status);
    }

    /**
     * Starts at HIDE, so a new view shows the down arrow.
     */
    private int status = HIDE;
    private OnStatusChangeListener listener;

    public SwitchImg(Context context) {
        super(context);
        init();
    }

    public SwitchImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchImg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        updateImage();
        // Installed at construction, so a caller's own setOnClickListener would replace the
        // toggle.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than SHOW flips to SHOW. For example, a status set to 5 becomes
                // SHOW on the next click.
                status = status == SHOW ? HIDE : SHOW;
                updateImage();
                if (listener != null) {
                    listener.OnStatusChange(SwitchImg.this, status);
                }
            }
        });
    }

    public void setStatus(int status) {
        // Not range-checked: any value other than SHOW draws the down arrow.
        this.status = status;
        updateImage();
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    private void updateImage() {
        setImageResource(status == SHOW ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
    }
}
