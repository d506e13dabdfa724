/*
 * Frame layout whose height follows its background bitmap's aspect ratio at the offered width. Its
 * padding is set as fractions of that size, so the padding scales with the view. The four ratios
 * come from styled attributes and default to 0.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elvalia.crossstitch.R;

public class Patch9View extends FrameLayout {

    /**
     * Fractions of the measured width (left, right) or height (top, bottom), not pixel values.
     */
    private float paddingLeftRatio;
    private float paddingTopRatio;
    private float paddingRightRatio;
    private float paddingBottomRatio;

    public Patch9View(Context context) {
        this(context, null);
    }

    public Patch9View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Patch9View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Patch9View, defStyleAttr, 0);
        if (a != null) {
            paddingLeftRatio = a.getFloat(R.styleable.Patch9View_paddingLeftRatio, 0f);
            paddingTopRatio = a.getFloat(R.styleable.Patch9View_paddingTopRatio, 0f);
            paddingRightRatio = a.getFloat(R.styleable.Patch9View_paddingRightRatio, 0f);
            paddingBottomRatio = a.getFloat(R.styleable.Patch9View_paddingBottomRatio, 0f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getBackground();
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // With a zero width or no background, and also for non-bitmap backgrounds, the size from
        // super.onMeasure stands and the padding is unchanged.
        if (w == 0 || drawable == null) return;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable dr = (BitmapDrawable) drawable;
            Bitmap bm = dr.getBitmap();
            int vw = w;
            // For w = 400 and a 200x100 bitmap, vh = 200; a left ratio of 0.1 and a top ratio of
            // 0.05 then give 40px and 10px of padding.
            int vh = vw * bm.getHeight() / bm.getWidth();
            // super.onMeasure already measured the children with the earlier padding, so new
            // padding affects them only on a later measure pass.
            setPadding((int) (vw * paddingLeftRatio), (int) (vh * paddingTopRatio),
                    (int) (vw * paddingRightRatio), (int) (vh * paddingBottomRatio));
            setMeasuredDimension(vw, vh);
        }
    }
}
