/*
 * Rounds the corners of the drawn picture rather than the whole view. onDraw maps the drawable's
 * bounds through the image matrix to find where the picture sits, then draws the normal image into
 * a saved layer. It then draws a cached mask bitmap with DST_IN, so only pixels under the mask's
 * rounded rectangle remain. The mask is rebuilt whenever the view size or the picture rectangle
 * changes.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its whole picture with rounded corners: the image is drawn into an
 * offscreen layer and a rounded-rectangle mask over the picture is applied with a PorterDuff
 * DST_IN xfermode.
 */
public class RoundImageViewByXfermode extends ImageView {

    /**
     * Converted to pixels in createMask. 8 dp is 16 px at density 2.0.
     */
    private static final float CORNER_RADIUS_DP = 8f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    /**
     * Cache of the last mask and the rectangle it was drawn for. onDraw always updates both
     * together.
     */
    private Bitmap maskBitmap;
    private RectF maskRect;

    public RoundImageViewByXfermode(Context context) {
        super(context);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // With no drawable or no size, nothing is masked and the ordinary ImageView drawing runs.
        if (drawable == null || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        // where the picture is drawn: its bounds through the image matrix, inside the padding
        RectF picture = new RectF(drawable.getBounds());
        // The image matrix works in content coordinates, so the padding is added afterwards to
        // reach view coordinates. Example: bounds 0,0,100,100 with scale 2 and left padding 8 map
        // to 8,0,208,200.
        getImageMatrix().mapRect(picture);
        picture.offset(getPaddingLeft(), getPaddingTop());
        // The offscreen layer confines DST_IN to this view's own pixels, so it cannot cut into
        // what is already on the canvas. restoreToCount then composites the masked result.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        // RectF.equals compares all four edges, so a change in scale or offset forces a new mask.
        // A null maskBitmap is caught by the first test.
        if (maskBitmap == null || maskBitmap.getWidth() != width || maskBitmap.getHeight() != height
                || !picture.equals(maskRect)) {
            maskBitmap = createMask(width, height, picture);
            maskRect = picture;
        }
        paint.setXfermode(xfermode);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        // Reset so the reused paint carries no xfermode outside this call.
        paint.setXfermode(null);
        canvas.restoreToCount(layer);
    }

    private Bitmap createMask(int width, int height, RectF picture) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        // The default paint is opaque. DST_IN uses only the mask's alpha, so its color does not
        // matter, and anti-aliasing softens the corner edges.
        canvas.drawRoundRect(picture, radius, radius, maskPaint);
        return mask;
    }
}
