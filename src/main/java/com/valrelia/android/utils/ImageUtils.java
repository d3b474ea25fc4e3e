/*
 * Sets a bitmap on an ImageView, and does nothing when either argument is null.
 */
package com.valrelia.android.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a loaded bitmap; a failed load (null) keeps the current image.
 */
public class ImageUtils {

    public static void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView == null || bitmap == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
    }
}
