/*
 * A horizontal row holding a CheckBox and a clickable link text, both created in init by every
 * constructor. Callers read the box through isChecked and attach the link action through
 * setButtonOnClickListener. Both methods rely on init having run, which every constructor
 * guarantees.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.utils.ResourceIds;

/**
 * "I have read and agree to the [User Agreement]": a CheckBox plus a link that opens the agreement.
 * The children are built here; the layout XML gives none.
 */
public class CheckBoxAgreeLayout extends LinearLayout {

    private CheckBox checkBox;
    private TextView linkButton;

    public CheckBoxAgreeLayout(Context context) {
        super(context);
        init(context);
    }

    public CheckBoxAgreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckBoxAgreeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        checkBox = new CheckBox(context);
        // The value is in sp, the unit setTextSize(float) uses.
        checkBox.setTextSize(12);
        // Zero is not a valid resource ID, and setText would throw a resource-not-found error for
        // it, so the text is left empty instead.
        if (ResourceIds.StringIds.license_tip_middle != 0) {
            checkBox.setText(ResourceIds.StringIds.license_tip_middle);
        }
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        linkButton = new TextView(context);
        linkButton.setTextSize(12);
        linkButton.setTextColor(Color.rgb(0x1E, 0x88, 0xE5));
        // Set clickable up front so the text takes touches before any listener is attached.
        linkButton.setClickable(true);
        if (ResourceIds.StringIds.license_tip_last != 0) {
            linkButton.setText(ResourceIds.StringIds.license_tip_last);
        }
        addView(linkButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        linkButton.setOnClickListener(listener);
    }
}
