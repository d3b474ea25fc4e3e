/*
 * Shows the license agreement screen and reports the user's choice through the activity result
 * code. onCreate loads the layout and passes the license type from the intent, defaulting to 2214,
 * into viewInit. viewInit wires the close button, the styled tip text and the agree button.
 * Closing or pressing back returns 1201; agreeing returns 1202 when AgreementUtils.acceptLicense
 * reports true and 1203 otherwise. The link inside the tip text opens the full agreement through
 * showAgreement.
 */
package com.valrelia.android.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;

public class LicenseAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ValreLia sdk = ValreLia.getInstance();
        if (sdk == null) {
            this.finish();
            return;
        }
        setContentView(LayoutIds.license_agreement);
        Intent intent = getIntent();
        viewInit(intent.getIntExtra("bundle_name_type_to_license",
                2214));

    }

    /**
     * Shared by the close button and the back key so both end with result 1201.
     */
    public void closeAgreement() {

        setResult(1201);
        finish();
    }

    // /* 跳转至webview服务协议 */
    public void skipToWebViewAgreement() {
        showAgreement();
    }

    public void tipStyleHandle(TextView textView) {
        String start_tip =getString(ResourceIds.StringIds.license_tip_start);
        String middle_tip =getString(ResourceIds.StringIds.license_tip_middle);
        String last_tip = getString(ResourceIds.StringIds.license_tip_last);
        SpannableStringBuilder style = new SpannableStringBuilder(start_tip);
        style.setSpan(new TypefaceSpan("monospace"), 0, start_tip.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体
        style.setSpan(new AbsoluteSizeSpan(14, true), 0, start_tip.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小 true表示前面的字体大小单位为dip
        style.setSpan(new ForegroundColorSpan(getResources().getColor(ResourceIds.ColorIds.license_tip_color)), 0, start_tip.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        style.setSpan(new StyleSpan(Typeface.NORMAL), 0, start_tip.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //设置字体样式正常

        // The link offsets come from the lengths of the middle and last strings but are applied
        // inside the start string alone, so start_tip must be at least middle_tip.length() +
        // last_tip.length() characters long; e.g. with 10 and 6 characters the link covers offsets
        // 10 to 16 of start_tip.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(ResourceIds.ColorIds.license_link_color)), middle_tip.length(), middle_tip.length() + last_tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //TextView 点击事件
        style.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // The default link drawing runs first, then its color is replaced with the license
                // link color and its underline removed.
                super.updateDrawState(ds);
                ds.setColor(mContext.getResources().getColor(ResourceIds.ColorIds.license_link_color));        //设置文件颜色
                ds.setUnderlineText(false);      //设置下划线
            }

            @Override
            public void onClick(View widget) {
                skipToWebViewAgreement();
            }
        }, middle_tip.length(), middle_tip.length() + last_tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The span's onClick fires only because a LinkMovementMethod is set after this; focusable
        // and clickable let the TextView take the touch.
        textView.setText(style);
        textView.setFocusable(true);
        textView.setClickable(true);
        //textview点击事件
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void viewInit(final int licenseType) {

        TextView textView = (TextView) findViewById(IdRes.license_tip_text);
        Button button = (Button) findViewById(IdRes.agree_button);

        ImageButton close = (ImageButton) findViewById(IdRes.close_button);

        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAgreement();
            }
        });
        tipStyleHandle(textView);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // acceptLicense decides the result: true gives 1202 and false gives 1203, and the
                // screen closes either way.
                boolean isReadLicense = AgreementUtils.acceptLicense(mContext,
                        licenseType);
                int resultCode = isReadLicense ? 1202 : 1203;
                LicenseAgreementActivity.this.setResult(resultCode);
                LicenseAgreementActivity.this.finish();
            }

        });
    }


    /**
     * Back is routed to closeAgreement so it yields 1201 like the close button instead of the
     * default canceled result.
     */
    @Override
    public void onBackPressed() {

        closeAgreement();

    }


}
