/*
 * Coordinator layout whose touch interception a listener can force. When the listener asks, the
 * layout takes the gesture from its children; otherwise the default coordinator behaviour decides.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InterceptCoordinatorLayout extends CoordinatorLayout {

    private InterceptListener listener;

    public InterceptCoordinatorLayout(Context context) {
        super(context);
    }

    public InterceptCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // && binds tighter than ||, so super is consulted only when no listener is set or the
        // listener returns false.
        return listener != null && listener.shouldIntercept() || super.onInterceptTouchEvent(ev);
    }

    public void setListener(InterceptListener listener) {
        this.listener = listener;
    }

    public interface InterceptListener {
        boolean shouldIntercept();
    }
}
