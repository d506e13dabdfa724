/*
 * Rounds the corners of the child with id img by drawing four white corner masks over it after it
 * is drawn. Each mask is a square of side cornerRadius, white except for a transparent quarter
 * circle on the side facing the image, and all four are built once in init. The masks sit
 * cornerRadius pixels inside each edge of the layout, so they round content inset by that amount.
 * Other children are drawn unchanged.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elvalia.crossstitch.R;

/**
 * 绘制四个圆角的图片.
 */
public class ShareFrameLayout extends FrameLayout {

    private int cornerRadius;
    private Bitmap cornerTopLeft, cornerBottomLeft, cornerTopRight, cornerBottomRight;

    public ShareFrameLayout(Context context) {
        this(context, null);
    }

    public ShareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        //圆角半径
        cornerRadius = this.getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // CLEAR with anti-aliasing punches a smooth transparent arc out of the white square
        // instead of painting over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cornerTopLeft = Bitmap.createBitmap(cornerRadius, cornerRadius, Bitmap.Config.ARGB_8888);
        cornerTopRight = Bitmap.createBitmap(cornerRadius, cornerRadius, Bitmap.Config.ARGB_8888);
        cornerBottomLeft = Bitmap.createBitmap(cornerRadius, cornerRadius, Bitmap.Config.ARGB_8888);
        cornerBottomRight = Bitmap.createBitmap(cornerRadius, cornerRadius, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cornerTopLeft);
        c.drawColor(Color.WHITE);
        // The circle is centered on the mask's corner nearest the image's interior (bottom-right
        // for this top-left mask), so white remains only outside the arc.
        c.drawCircle(cornerRadius, cornerRadius, cornerRadius, paint);
        c = new Canvas(cornerTopRight);
        c.drawColor(Color.WHITE);
        c.drawCircle(0, cornerRadius, cornerRadius, paint);
        c = new Canvas(cornerBottomLeft);
        c.drawColor(Color.WHITE);
        c.drawCircle(cornerRadius, 0, cornerRadius, paint);
        c = new Canvas(cornerBottomRight);
        c.drawColor(Color.WHITE);
        c.drawCircle(0, 0, cornerRadius, paint);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret = super.drawChild(canvas, child, drawingTime);
        // The masks are drawn after the child so they cover its corners.
        if (child.getId() == R.id.img) {
            canvas.drawBitmap(cornerTopLeft, cornerRadius, cornerRadius, null);
            // Right and bottom masks start two radii from the far edge so they end one radius
            // inside it: with cornerRadius 6, a 300-wide layout places the top-right mask at x 288
            // to 294.
            canvas.drawBitmap(cornerTopRight, getWidth() - cornerRadius * 2, cornerRadius, null);
            canvas.drawBitmap(cornerBottomLeft, cornerRadius, getHeight() - cornerRadius * 2, null);
            canvas.drawBitmap(cornerBottomRight, getWidth() - cornerRadius * 2, getHeight() - cornerRadius * 2, null);
        }
        return ret;
    }
}
