/*
 * Image view whose scale type is pinned to CENTER_CROP: every setScaleType call is replaced with
 * it.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CenterCropImageView extends AppCompatImageView {

    public CenterCropImageView(Context context) {
        this(context, null);
    }

    public CenterCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    public void setCenterInside() {
        // Calls the superclass directly to get past the override. Any later setScaleType call
        // restores CENTER_CROP.
        super.setScaleType(ScaleType.CENTER_INSIDE);
    }
}
