/*
 * Frame layout that shrinks its first child to fit the available height. Each measure pass
 * remeasures the child with unbounded height. When that natural height exceeds the parent's, the
 * child is scaled down and shifted so the scaled copy stays at the top. disableFit turns this off.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DailyTipFrameLayout extends FrameLayout {

    private boolean fitDisabled = false;

    public DailyTipFrameLayout(Context context) {
        this(context, null);
    }

    public DailyTipFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyTipFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Scales the first child down when its natural height exceeds the available height.
        if (!fitDisabled) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Skips fitting when there is no height to fit into or no child.
            if (height == 0 || getChildCount() == 0) {
                return;
            }

            View child = getChildAt(0);
            if (child == null) {
                return;
            }
            int childHeight = child.getMeasuredHeight();
            if (childHeight == 0) {
                return;
            }
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            int spWrapContentHeight = child.getMeasuredHeight();
            // When the unbounded height differs, the child's layout height is pinned to it and
            // this layout is switched to wrap content, which takes effect on the next layout pass.
            if (spWrapContentHeight != childHeight) {
                childHeight = spWrapContentHeight;
                child.getLayoutParams().height = spWrapContentHeight;
                getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            }

            if (height < spWrapContentHeight) {
                // Height 800 and child 1000 give a factor of 0.8 and a translation of (800-1000)/2
                // = -100. That translation undoes the centered scaling pivot, so the scaled child
                // spans 0 to 800.
                float factor = (float) height / (float) childHeight;
                child.setScaleX(factor);
                child.setScaleY(factor);
                child.setTranslationY((height - childHeight) / 2);
            } else {
                child.setScaleX(1);
                child.setScaleY(1);
                child.setTranslationY(0);
            }
        }
    }

    public void disableFit() {
        // Fitting stays off afterwards, and any scale or translation already set on the child is
        // kept.
        this.fitDisabled = true;
    }
}
