/*
 * A TransformationMethod that displays the text unchanged.
 */
package com.valrelia.android.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows the field's text as typed (replaces a password input type's hiding). Fields that must
 * stay hidden get PasswordTransformationMethod afterwards (Login_RegActivity).
 */
public class PasswordMask implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Returning source itself means every character is shown as typed.
        return source;
    }

    /**
     * No display state depends on focus, so there is nothing to update.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
            Rect previouslyFocusedRect) {
    }
}
