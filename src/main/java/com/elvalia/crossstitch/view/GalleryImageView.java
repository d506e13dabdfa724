/*
 * Fits a bitmap drawable inside the width and height the parent offers while keeping its aspect
 * ratio, then stretches it to that box with FIT_XY.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GalleryImageView extends AppCompatImageView {

    public GalleryImageView(Context context) {
        this(context, null);
    }

    public GalleryImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public GalleryImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Non-bitmap drawables keep the measurement from super.onMeasure.
        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            BitmapDrawable drawable = (BitmapDrawable)getDrawable();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int intrinsicWidth = drawable.getIntrinsicWidth();
            // The ratios are cross-multiplied to compare them without float division. A 300x300
            // box with a 200x100 image takes the else branch and gives 300x150; with a 100x200
            // image the width shrinks, giving 150x300.
            if (intrinsicHeight * w > intrinsicWidth * h) {
                w = h * intrinsicWidth / intrinsicHeight;
            } else {
                h = w * intrinsicHeight / intrinsicWidth;
            }
            setMeasuredDimension(w, h);
        }
    }
}
