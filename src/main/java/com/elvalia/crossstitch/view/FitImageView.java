/*
 * Stretches its drawable to fill the view and, for a bitmap drawable, makes the height follow the
 * bitmap's aspect ratio at the width the parent offers. An optional styled attribute turns bitmap
 * filtering on or off for the scaled drawing.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elvalia.crossstitch.R;

public class FitImageView extends AppCompatImageView {

    /**
     * Stays false when the attribute is absent.
     */
    private boolean filterBitmap = false;

    public FitImageView(Context context) {
        this(context, null);
    }

    public FitImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FitImageView, defStyleAttr, 0);
        if (a != null) {
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int index = a.getIndex(i);
                switch (index) {
                    // The only attribute read. It sets bitmap filtering for scaled drawing.
                    case R.styleable.FitImageView_filterBitmap:
                        filterBitmap = a.getBoolean(index, false);
                        break;
                }
            }
        }
        // FIT_XY stretches the image to the measured box, and onMeasure shapes that box to the
        // bitmap's ratio for bitmap drawables.
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            // The width is the spec's size whatever its mode, and the height scales from it: a
            // 300px width with a 200x100 bitmap gives 300x150. Non-bitmap drawables keep the size
            // from super.onMeasure.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            BitmapDrawable dr = (BitmapDrawable) drawable;
            Bitmap bm = dr.getBitmap();
            dr.setFilterBitmap(filterBitmap);
            setMeasuredDimension(w, w * bm.getHeight() / bm.getWidth());
        }
    }
}
