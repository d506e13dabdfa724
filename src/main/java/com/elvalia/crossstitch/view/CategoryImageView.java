/*
 * Shows an image center-cropped, whatever scale type is requested. When the drawable is a bitmap,
 * the view takes its height from the measured width at a fixed aspect ratio, which setPortrait
 * chooses. Bitmap filtering is switched off while measuring, so scaled pixels stay sharp-edged.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CategoryImageView extends AppCompatImageView {

    private boolean portrait;

    public CategoryImageView(Context context) {
        this(context, null);
    }

    public CategoryImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            ((BitmapDrawable) drawable).setFilterBitmap(false);
            // Height is width*9/16 in portrait and width*678/2048 otherwise, so a 1024 px width
            // gives 576 or 339. The multiplication runs before the integer division. Other
            // drawables keep the size from super.onMeasure.
            setMeasuredDimension(size, size * (portrait ? 9 : 678) / (portrait ? 16 : 2048));
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        requestLayout();
    }
}
