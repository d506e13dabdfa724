package com.elvalia.crossstitch.view.tip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.CrossStitchDialog;
import com.elvalia.crossstitch.view.CrossStitchView;
import com.elvalia.photogameutil.core.BitmapUtils;
import com.elvalia.photogameutil.core.TouchUtils;

import java.util.List;
import java.util.Set;

public class TipFrameLayout extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

    public static final String TAG = TipFrameLayout.class.getSimpleName();

    public interface TipListener {
        void onTipsHidden();
        void onTipAccepted();
        void onSkipped();
        void goBack();
    }

    public TipListener tipListener;
    public boolean showingTips;
    public TipMaskView maskView;
    public TextView messageText;
    public TextView skipView;
    public ImageView pointerView;
    public int arrowOffsetY;
    public int arrowOffsetX;
    public int topOffset;
    public int rightOffset = 0;

    public int spacing;
    public int step;
    public CrossStitchView crossStitchView;
    public ValueAnimator moveAnimator;
    public Point startOffset;
    public float pinchCenterX;
    public float pinchCenterY;
    public long[] tapTimes = new long[3];
    public double pinchStartDistance;
    public boolean inputEnabled;
    public Handler handler;
    public boolean skipTouched;
    public boolean fadingOut = false;
    public boolean maskTouched;

    public TipFrameLayout(Context context) {
        this(context, null);
    }

    public TipFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public class TipHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showStep2();
                    break;
                case 2:
                    showStep3();
                    break;
                case 3:
                    showStep4();
                    break;
                case 4:
                    showStep5();
                    break;
                case 5:
                    showStep6();
                    break;
                case 6:
                    showStep7();
                    break;
                case 7:
                    showStep8();
                    break;
                case 8:
                    showStep9();
                    break;
                case 9:
                    showStep10();
                    break;
                case 10:
                    showStep11();
                    break;
                case 11:
                    checkStep2();
                    break;
                case 12:
                    checkNoErrors();
                    break;
                case 13:
                    checkSelected11();
                    break;
                case 14:
                    checkCount11();
                    break;
                case 15:
                    checkOffsetMoved();
                    break;
                case 16:
                    checkSelected13();
                    break;
                case 17:
                    checkCustomDialog();
                    break;
                case 18:
                    checkFirstPinch();
                    break;
                case 19:
                    checkCount13();
                    break;
                case 21:
                    setShowingTips(false);
                    break;
                case 22: {
                    Rect rect = new Rect(0, 0, getWidth(), getHeight());
                    maskView.setCircleMode(false);
                    maskView.reset();
                    maskView.addHighlight(rect);
                    handler.sendEmptyMessageDelayed(1, 500);
                    break;
                }
                case 23: {
                    fadeMask(false);
                    handler.sendEmptyMessageDelayed(6, 300);
                    break;
                }
                case 24: {
                    maskView.reset();
                    maskView.addHighlight(new Rect(0, 0, getWidth(), getHeight()));
                    handler.sendEmptyMessageDelayed(9, 200);
                    maskView.invalidate();
                    break;
                }
            }
        }
    }

    public final void checkCount13() {
        int count = crossStitchView.getCharCount('\r');
        if (count == 0) {
            inputEnabled = false;
            fadingOut = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(10, 300);
        }
    }

    public final void checkFirstPinch() {
        boolean showComplete = crossStitchView.isStep9Done();
        if (showComplete) {
            inputEnabled = false;
            fadingOut = true;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(24, 750);
        }
    }

    public final void checkCustomDialog() {
        View customDialog = findViewById(R.id.custom_dialog_view);
        if (customDialog != null) {
            inputEnabled = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(8, 300);
        }
    }

    public final void checkSelected13() {
        if (crossStitchView.getSelectedChar() == '\r') {
            inputEnabled = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(7, 300);
        }
    }

    public final void checkOffsetMoved() {
        Point currentOffset = crossStitchView.getOffset();
        if (!currentOffset.equals(startOffset.x, startOffset.y)) {
            moveAnimator.cancel();
            pointerView.setVisibility(INVISIBLE);
            boolean showComplete = crossStitchView.isStep6Done();
            inputEnabled = false;
            crossStitchView.onStep6Moved();
            if (showComplete) {
                fadeMask(false);
                handler.sendEmptyMessageDelayed(6, 300);
            } else {
                crossStitchView.completeStep6();
                handler.sendEmptyMessageDelayed(23, 600);
            }
        }
    }

    public final void checkCount11() {
        int count = crossStitchView.getCharCount('\u000b');
        if (count == 0) {
            inputEnabled = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(5, 300);
        }
    }

    public final void checkSelected11() {
        if (crossStitchView.getSelectedChar() == '\u000b') {
            inputEnabled = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(4, 300);
        }
    }

    public final void checkNoErrors() {
        int errorNum = crossStitchView.getErrorNum();
        if (errorNum == 0) {
            crossStitchView.onStep3Done();
            inputEnabled = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(3, 300);
        }
    }

    public final boolean isSkipTouched(MotionEvent event) {
        if (skipView == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            skipTouched = TouchUtils.isEventInView(skipView, event);
        }
        return skipTouched;
    }

    public final void checkStep2() {
        fadingOut = false;
        boolean showComplete = crossStitchView.isStep2Done();
        if (showComplete) {
            inputEnabled = false;
            fadeMask(false);
            handler.sendEmptyMessageDelayed(2, 300);
        }
    }

    public final boolean isMaskTouched(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            maskTouched = maskView.isTouchInside(event.getX(), event.getY());
        }
        return maskTouched;
    }

    /** builds a text description of the event; the text is not used further */
    public final void logTouchEvent(MotionEvent event) {
        String[] actionNames = new String[] {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};

        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(actionNames[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount()) {
                sb.append(";");
            }
        }
        sb.append("]");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showingTips) {
            return super.onTouchEvent(event);
        }
        logTouchEvent(event);
        if (isSkipTouched(event)) {
            MotionEvent transformEvent = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), event.getAction(),
                    event.getX() - skipView.getLeft(), event.getY() - skipView.getTop(),
                    event.getMetaState());
            skipView.dispatchTouchEvent(transformEvent);
            return true;
        }
        if (inputEnabled) {
            int msg = 0;
            switch (step) {
                case 1:
                    handlePinchGesture(event);
                    return true;
                case 2:
                    msg = 11;
                    break;
                case 3:
                case 5:
                case 10: {
                    if (isMaskTouched(event)) {
                        if (event.getPointerCount() < 2) {
                            View child = getChildAt(0);
                            child.dispatchTouchEvent(event);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (step == 3) {
                                    handler.sendEmptyMessage(12);
                                } else if (step == 5) {
                                    handler.sendEmptyMessage(14);
                                } else {
                                    handler.sendEmptyMessage(19);
                                }
                            }
                        }
                    }
                    return true;
                }
                case 4:
                    msg = 13;
                    break;
                case 7:
                    msg = 16;
                    break;
                case 6:
                    msg = 15;
                    break;
                case 8:
                    msg = 17;
                    break;
                case 9:
                    msg = 18;
                    break;
                case 11:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        fadeOutTips();
                    }
                    return true;
                case 12:
                    if (isMaskTouched(event) && event.getAction() == MotionEvent.ACTION_UP
                            && maskView.isTouchInside(event.getX(), event.getY())) {
                        if (tipListener != null) tipListener.onTipAccepted();
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismissTips();
                    }
                    return true;
            }

            if (isMaskTouched(event)) {
                if (step != 9) {
                    View child = getChildAt(0);
                    child.dispatchTouchEvent(event);
                    if (event.getAction() != MotionEvent.ACTION_UP) return true;
                } else {
                    View purchase = findViewById(R.id.free_unpick);
                    if (purchase != null) {
                        if (TouchUtils.isEventInView(purchase, event) && event.getAction() == MotionEvent.ACTION_UP) {
                            CrossStitchDialog customDialog = findViewById(R.id.custom_dialog_view);
                            customDialog.confirmPurchase();
                        }
                    }
                    View btnBack = findViewById(R.id.btnBack);
                    if (btnBack != null) {
                        if (TouchUtils.isEventInView(btnBack, event) && event.getAction() == MotionEvent.ACTION_UP) {
                            tipListener.goBack();
                        }
                    }
                }
                handler.sendEmptyMessage(msg);
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void dismissTips() {
        setShowingTips(false);
        Drawable drawable = pointerView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        removeView(pointerView);
        removeView(messageText);
        removeView(maskView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return showingTips || super.onInterceptTouchEvent(event);
    }

    /*================ animation update ================*/
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        if (fadingOut) {
            maskView.setAlpha(1 - value);
        } else {
            maskView.setHighlightAlpha(value);
        }
        if (pointerView.getVisibility() == VISIBLE)
            pointerView.setAlpha(1 - value);
        if (messageText.getVisibility() == VISIBLE)
            messageText.setAlpha(1 - value);
    }

    private void onMaskAlphaUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        maskView.setAlpha(value);
        messageText.setAlpha(value);
        if (skipView != null) {
            skipView.setAlpha(value);
        }
    }

    private void onArrowFadeUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        maskView.setAlpha(value);
        messageText.setAlpha(value);
        pointerView.setAlpha(value);
    }

    public void fadeMask(boolean fadeIn) {
        ValueAnimator animator = ValueAnimator.ofFloat(fadeIn
                ? 1.0f : 0.0f, fadeIn ? 0.0f : 1.0f);
        animator.setDuration(200L);
        animator.addUpdateListener(this);
        animator.start();
    }

    /*================ message and pointer ================*/
    /** place message text at the position computed by the mask */
    public final void centerMessage() {
        messageText.measure(0, 0);
        Point pos = maskView.computeTipPosition(messageText.getMeasuredWidth(), messageText.getMeasuredHeight());
        messageText.setTranslationX(pos.x);
        messageText.setTranslationY(pos.y);
        pointerView.setVisibility(VISIBLE);
        pointerView.requestLayout();
    }

    /** layout message text to center of this view */
    public final void centerMessageInView() {
        messageText.measure(0, 0);
        messageText.setTranslationX(getWidth() / 2 - messageText.getMeasuredWidth() / 2);
        messageText.setTranslationY(getHeight() / 2 - messageText.getMeasuredHeight() / 2);
    }

    /** repeatedly move the pointer along the step 6 path */
    public final void animateStep6Loop() {
        pointerView.setImageResource(R.drawable.ic_tutorial_move);
        pointerView.measure(0, 0);
        final View parentView = (View) crossStitchView.getParent();
        final int offsetY = parentView.getTop() - getResources().getDimensionPixelSize(R.dimen.dimen_28dp);
        final int offsetX = -pointerView.getMeasuredWidth() / 2;
        final List<float[]> tInts = crossStitchView.getStep6MovePoints();
        final float maxT = tInts.get(tInts.size() - 1)[2];
        moveAnimator = ValueAnimator.ofFloat(0, maxT);
        moveAnimator.addUpdateListener(animation -> moveArrowAlongStep6Path(tInts, offsetX, offsetY, animation));
        moveAnimator.setRepeatCount(10000);
        moveAnimator.setDuration(3000L);
        moveAnimator.start();
    }

    public final void showArrowClick() {
        pointerView.setImageResource(R.drawable.click);
        AnimationDrawable pointerDrawable = (AnimationDrawable) pointerView.getDrawable();
        pointerDrawable.start();
        Point center = maskView.getCenter();
        pointerView.measure(0, 0);
        messageText.measure(0, 0);
        pointerView.setTranslationX(center.x - arrowOffsetX);
        pointerView.setTranslationY(center.y - arrowOffsetY);
        messageText.setTranslationX(pointerView.getTranslationX() + pointerView.getMeasuredWidth() + spacing);
        messageText.setTranslationY(pointerView.getTranslationY() + (pointerView.getMeasuredHeight() / 2) - (messageText.getMeasuredHeight() / 2));
    }

    public final void layoutArrowAboveCenter() {
        Point center = maskView.getCenter();
        pointerView.measure(0, 0);
        messageText.measure(0, 0);
        pointerView.setTranslationX(center.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp));
        pointerView.setTranslationY(center.y - getResources().getDimensionPixelSize(R.dimen.dimen_40dp));
        messageText.setTranslationX(getWidth() / 2 - messageText.getMeasuredWidth() / 2);
        messageText.setTranslationY(pointerView.getTranslationY() + pointerView.getMeasuredHeight() + spacing);
    }

    public final void layoutArrowLeftOfCenter() {
        Point center = maskView.getCenter();
        pointerView.measure(0, 0);
        messageText.measure(0, 0);
        pointerView.setTranslationX(center.x - arrowOffsetX);
        pointerView.setTranslationY(center.y - arrowOffsetY);
        messageText.setTranslationX(pointerView.getTranslationX() + pointerView.getMeasuredWidth() + spacing);
        messageText.setTranslationY(pointerView.getTranslationY() + (pointerView.getMeasuredHeight() / 2) - (messageText.getMeasuredHeight() / 2));
    }

    public final void layoutArrowAboveCenterRight() {
        Point center = maskView.getCenter();
        messageText.measure(0, 0);
        pointerView.setTranslationX(center.x - arrowOffsetX);
        pointerView.setTranslationY(center.y - arrowOffsetY);
        messageText.setTranslationX(pointerView.getTranslationX() + (pointerView.getMeasuredWidth() / 2) - (messageText.getMeasuredWidth() / 2));
        messageText.setTranslationY(pointerView.getTranslationY() + pointerView.getMeasuredHeight() + spacing);
    }

    /** boundary rects */
    public final void layoutArrowBoundaryRight() {

        Rect boundaryRect = maskView.getBoundaryRect();

        pointerView.measure(0, 0);
        pointerView.setTranslationX(boundaryRect.right - rightOffset);
        pointerView.setTranslationY(boundaryRect.top - topOffset);

        messageText.setTranslationX(pointerView.getTranslationX() + pointerView.getMeasuredWidth() + spacing);
        messageText.setTranslationY(pointerView.getTranslationY());
    }

    public final void layoutMessageBelowBoundary() {
        Rect boundaryRect = maskView.getBoundaryRect();

        messageText.measure(0, 0);
        messageText.setTranslationX(boundaryRect.centerX() - messageText.getMeasuredWidth()/2);
        messageText.setTranslationY(boundaryRect.bottom + spacing);
    }

    public final void layoutMessageBelowCenter() {
        Rect boundaryRect = maskView.getBoundaryRect();

        messageText.measure(0, 0);
        messageText.setTranslationX(getWidth() / 2 - messageText.getMeasuredWidth() / 2);
        messageText.setTranslationY(boundaryRect.bottom + spacing);
    }

    public final void layoutArrowOnBoundary() {
        Rect boundaryRect = maskView.getBoundaryRect();

        pointerView.measure(0, 0);
        messageText.measure(0, 0);

        int pointerWidth = pointerView.getMeasuredWidth();

        if (boundaryRect.centerX() < getWidth() / 2) {
            pointerView.setTranslationX(boundaryRect.right - rightOffset);
            pointerView.setTranslationY(boundaryRect.top - topOffset);

            float spaceLeftOfRect = getWidth() - messageText.getMeasuredWidth() - spacing - pointerView.getTranslationX();
            if ((spaceLeftOfRect - pointerWidth) > 0) {
                messageText.setTranslationX(pointerView.getTranslationX() + pointerWidth + spacing);
                messageText.setTranslationY(pointerView.getTranslationY());
            } else {
                messageText.setTranslationX(getWidth() - messageText.getMeasuredWidth() - spacing);
                messageText.setTranslationY(pointerView.getTranslationY() - spacing - messageText.getMeasuredHeight());
            }
        } else {
            Drawable drawable = pointerView.getDrawable();
            // mirror the arrow horizontally so it points the other way
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            Bitmap mirroredBitmap = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            float[] mirrorY = { -1, 0, bitmap.getWidth(), 0, 1, 0, 0, 0, 1};

            Matrix matrixMirrorY = new Matrix();
            matrixMirrorY.setValues(mirrorY);

            Canvas canvas = new Canvas(mirroredBitmap);
            canvas.drawBitmap(bitmap, matrixMirrorY, null);
            pointerView.setImageBitmap(mirroredBitmap);

            pointerView.setTranslationX(boundaryRect.left + rightOffset - pointerWidth);
            pointerView.setTranslationY(boundaryRect.top - topOffset);

            if (pointerView.getTranslationX() - spacing - messageText.getMeasuredWidth() > 0) {
                messageText.setTranslationX(pointerView.getTranslationX() - spacing - messageText.getMeasuredWidth());
                messageText.setTranslationY(pointerView.getTranslationY());
            } else {
                messageText.setTranslationX(spacing);
                messageText.setTranslationY(pointerView.getTranslationY() - spacing - messageText.getMeasuredHeight());
            }
        }
    }

    public final void layoutArrowAtCenter() {
        Point center = maskView.getCenter();

        pointerView.measure(0, 0);
        messageText.measure(0, 0);

        pointerView.setTranslationX(center.x - arrowOffsetX);
        pointerView.setTranslationY(center.y - arrowOffsetY);

        messageText.setTranslationX(pointerView.getTranslationX() + pointerView.getMeasuredWidth() + spacing);
        messageText.setTranslationY(pointerView.getTranslationY() + (pointerView.getMeasuredHeight() / 2) - (messageText.getMeasuredHeight() / 2));
    }

    /** move the paint pointer once along the step 5 path */
    public final void animateStep5Path() {
        pointerView.setImageResource(R.drawable.paint);

        final View parentView = (View) crossStitchView.getParent();
        final int offsetY = parentView.getTop();
        final List<float[]> tInts = crossStitchView.getStep5MovePoints();
        final float maxT = tInts.get(tInts.size()-1)[2];
        ValueAnimator animator = ValueAnimator.ofFloat(0, maxT);
        animator.addUpdateListener(animation -> moveArrowAlongStep5Path(tInts, offsetY, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pointerView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                pointerView.setVisibility(VISIBLE);
            }
        });
        animator.setDuration(1000L);
        animator.start();
    }

    /** move the paint pointer once along the step 10 path */
    public final void animateStep10Path() {
        pointerView.setImageResource(R.drawable.paint);

        final View parentView = (View) crossStitchView.getParent();
        final int offsetY = parentView.getTop();
        final List<float[]> tInts = crossStitchView.getStep10MovePoints();
        final float maxT = tInts.get(tInts.size()-1)[2];
        ValueAnimator animator = ValueAnimator.ofFloat(0, maxT);
        animator.addUpdateListener(animation -> moveArrowAlongStep10Path(tInts, offsetY, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pointerView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                pointerView.setVisibility(VISIBLE);
            }
        });
        animator.setDuration(2000L);
        animator.start();
    }

    private void moveArrowAlongStep5Path(List<float[]> tInts, int offsetY,
                                         ValueAnimator animation) {
        float t = (float) animation.getAnimatedValue();
        for (int i = 1; i < tInts.size(); i++) {
            if (t < tInts.get(i)[2]) {
                float[] p0 = tInts.get(i - 1);
                float[] p1 = tInts.get(i);
                float f = (t - p0[2]) / (p1[2] - p0[2]);
                pointerView.setTranslationX(p0[0] + f * (p1[0] - p0[0]));
                pointerView.setTranslationY(p0[1] + f * (p1[1] - p0[1]) + offsetY);
                break;
            }
        }
    }

    private void moveArrowAlongStep10Path(List<float[]> tInts, int offsetY,
                                         ValueAnimator animation) {
        float t = (float) animation.getAnimatedValue();
        for (int i = 1; i < tInts.size(); i++) {
            if (t < tInts.get(i)[2]) {
                float[] p0 = tInts.get(i - 1);
                float[] p1 = tInts.get(i);
                float f = (t - p0[2]) / (p1[2] - p0[2]);
                pointerView.setTranslationX(p0[0] + f * (p1[0] - p0[0]));
                pointerView.setTranslationY(p0[1] + f * (p1[1] - p0[1]) + offsetY);
                break;
            }
        }
    }

    private void moveArrowAlongStep6Path(List<float[]> tInts, int offsetX, int offsetY,
                                         ValueAnimator animation) {
        float t = (float) animation.getAnimatedValue();
        for (int i = 1; i < tInts.size(); i++) {
            if (t < tInts.get(i)[2]) {
                float[] p0 = tInts.get(i - 1);
                float[] p1 = tInts.get(i);
                float f = (t - p0[2]) / (p1[2] - p0[2]);
                pointerView.setTranslationX(p0[0] + f * (p1[0] - p0[0]) + offsetX);
                pointerView.setTranslationY(p0[1] + f * (p1[1] - p0[1]) + offsetY);
                break;
            }
        }
    }

    public final void moveArrowToRect(Rect rect) {
        pointerView.setTranslationX(rect.centerX() - arrowOffsetX);
        pointerView.setTranslationY(rect.centerY() - arrowOffsetY);
        pointerView.requestLayout();
    }

    /*================ highlight views ================*/
    public void highlightView(View view) {
        int centerX = view.getLeft();
        int centerY = view.getTop();
        ViewParent parent = view.getParent();
        while (parent != this) {
            View vp = (View) parent;
            centerX += vp.getLeft();
            centerY += vp.getTop();
            parent = vp.getParent();
        }
        Rect rect = new Rect(centerX, centerY, centerX + view.getWidth(), centerY + view.getHeight());
        maskView.reset();
        maskView.addHighlight(rect);
        maskView.invalidate();
        fadeMask(true);
        inputEnabled = true;
    }

    /*================ helpers ================*/
    public void setShowingTips(boolean show) {
        showingTips = show;
        if (show) {
            maskView = new TipMaskView(getContext());
            maskView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            messageText = new TextView(getContext());
            messageText.setTextColor(Color.WHITE);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_12sp));
            messageText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pointerView = new ImageView(getContext());
            pointerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pointerView.setVisibility(INVISIBLE);
            messageText.setVisibility(INVISIBLE);
            super.addView(maskView);
            super.addView(pointerView);
            super.addView(messageText);

            arrowOffsetY = getResources().getDimensionPixelSize(R.dimen.dimen_14dp);
            arrowOffsetX = getResources().getDimensionPixelSize(R.dimen.dimen_51dp);
            topOffset = getResources().getDimensionPixelSize(R.dimen.dimen_50dp);
            rightOffset = 0;
            spacing = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
            View btnBack = findViewById(R.id.btnBack);
            btnBack.setEnabled(false);

            crossStitchView = (CrossStitchView) findViewById(R.id.cross_stitch);
            handler = new TipHandler();
        }
    }

    @Override
    public void addView(View child) {
        if (showingTips) {
            super.addView(child, 2);
        } else {
            super.addView(child);
        }
    }

    public void setTipListener(TipListener tipListener) {
        this.tipListener = tipListener;
    }

    public final void handlePinchGesture(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pinchStartDistance = 0;
            if (maskView.isTouchInside(event.getX(), event.getY())) {
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (maskView.isTouchInside(event.getX(), event.getY())) {
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                long oldestTime = tapTimes[0];
                long thirdToLast = SystemClock.uptimeMillis() - 200;
                if (oldestTime >= thirdToLast) {
                    inputEnabled = false;
                    fadingOut = true;
                    fadeMask(false);
                    crossStitchView.zoomAt(pinchCenterX, pinchCenterY);
                    handler.sendEmptyMessageDelayed(22, 200);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() > 1) {
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (pinchStartDistance == 0) {
                    float cx = (event.getX(0) + event.getX(1)) / 2;
                    float cy = (event.getY(0) + event.getY(1)) / 2;
                    if (maskView.isTouchInside(cx, cy)) {
                        pinchStartDistance = distance;
                    }
                } else {
                    if (distance > pinchStartDistance * 2) {
                        inputEnabled = false;
                        fadingOut = true;
                        fadeMask(false);
                        crossStitchView.zoomAt(pinchCenterX, pinchCenterY);
                        handler.sendEmptyMessageDelayed(22, 200);
                    }
                }
            }
        }
    }

    public void showStep1() {
        step = 1;
        Rect rect = crossStitchView.getStep1Rect();
        View parentView = (View) crossStitchView.getParent();
        int offset = parentView.getTop();
        pinchCenterX = rect.exactCenterX();
        pinchCenterY = rect.exactCenterY();
        int recsize = rect.width();
        rect.left = (int) pinchCenterX - recsize;
        rect.right = (int) pinchCenterX + recsize;
        rect.top = (int) pinchCenterY - recsize + offset;
        rect.bottom = (int) pinchCenterY + recsize + offset;

        maskView.reset();
        maskView.addHighlight(rect);
        maskView.setCircleMode(true);
        messageText.setText(R.string.tip_msg_1);
        pointerView.setImageResource(R.drawable.pinch);
        pointerView.setVisibility(VISIBLE);
        messageText.setVisibility(VISIBLE);
        AnimationDrawable pointer = (AnimationDrawable) pointerView.getDrawable();
        pointer.start();
        fadeMask(true);
        layoutArrowAboveCenter();
        inputEnabled = true;

        skipView = new TextView(getContext());
        skipView.setText(R.string.tip_skip);
        skipView.setBackgroundResource(R.drawable.ripple_skip_bg);
        skipView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
        Drawable drawTop =  getResources().getDrawable(R.drawable.ic_skip);
        drawTop.setBounds(0, 0, drawTop.getMinimumWidth(), drawTop.getMinimumHeight());
        skipView.setCompoundDrawables(null, null, drawTop, null);
        skipView.setGravity(Gravity.CENTER);
        skipView.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_24dp), 0, getResources().getDimensionPixelSize(R.dimen.dimen_24dp), 0);
        skipView.setTextColor(Color.WHITE);
        skipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ViewGroup.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.dimen_36dp));
        ((LayoutParams) layoutParams).gravity = Gravity.TOP | Gravity.END;
        ((LayoutParams) layoutParams).rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_12dp);
        ((LayoutParams) layoutParams).topMargin = getResources().getDimensionPixelSize(R.dimen.dimen_30dp);
        skipView.setLayoutParams(layoutParams);
        TipFrameLayout.super.addView(skipView);
        skipView.setOnClickListener(this::onSkipClicked);
    }

    private void onSkipClicked(View v) {
        if (tipListener != null) {
            tipListener.onSkipped();
        }
    }

    public final void showStep2() {
        step = 2;
        View unpick = findViewById(R.id.activity_main_button_unpick);
        messageText.setText(R.string.tip_msg_2);
        Drawable drawable = pointerView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable pointerDrawable = (AnimationDrawable) drawable;
            pointerDrawable.stop();
        }
        pointerView.setImageResource(R.drawable.click);
        AnimationDrawable pointerDrawable = (AnimationDrawable) pointerView.getDrawable();
        pointerDrawable.start();

        highlightView(unpick);
        layoutArrowLeftOfCenter();
    }

    public final void showStep3() {
        step = 3;
        Set<Rect> rects = crossStitchView.getStep3Rect();
        View parentView = (View) crossStitchView.getParent();
        int offsetY = parentView.getTop();
        for (Rect rect : rects) {
            rect.top += offsetY;
            rect.bottom += offsetY;
        }
        maskView.setHighlightRects(rects);
        Rect touchable = crossStitchView.getTipVisibleRect();
        touchable.top += offsetY;
        touchable.bottom += offsetY;
        maskView.setTouchableRect(touchable);
        messageText.setText(R.string.tip_msg_3);

        layoutArrowAboveCenterRight();

        fadeMask(true);
        inputEnabled = true;
    }

    public void showStep4() {
        step = 4;
        RecyclerView colorRecycler = (RecyclerView) findViewById(R.id.quantized_color_recycler_view);
        highlightView(colorRecycler.getChildAt(11));
        Drawable drawable = pointerView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable pointerDrawable = (AnimationDrawable) drawable;
            pointerDrawable.stop();
        }
        pointerView.setImageResource(R.drawable.ic_tutoria_arrow);
        messageText.setText(R.string.tip_msg_4);

        layoutArrowBoundaryRight();
    }

    public final void showStep5() {
        step = 5;
        Set<Rect> rects = crossStitchView.getStep5Rects();
        View parentView = (View) crossStitchView.getParent();
        int offsetY = parentView.getTop();
        for (Rect rect : rects) {
            rect.top += offsetY;
            rect.bottom += offsetY;
        }
        maskView.setHighlightRects(rects);
        Rect touchable = crossStitchView.getTipVisibleRect();
        touchable.top += offsetY;
        touchable.bottom += offsetY;
        maskView.setTouchableRect(touchable);
        messageText.setText(R.string.tip_msg_5);

        layoutMessageBelowBoundary();

        fadeMask(true);
        inputEnabled = true;

        animateStep5Path();
    }

    public final void showStep6() {
        step = 6;

        Rect rect = crossStitchView.getStep6Rect();
        View parentView = (View) crossStitchView.getParent();
        int offsetY = parentView.getTop();
        rect.top += offsetY;
        rect.bottom += offsetY;
        maskView.reset();
        maskView.addHighlight(rect);

        fadeMask(true);
        inputEnabled = true;

        pointerView.setImageResource(R.drawable.ic_tutorial_move);
        pointerView.setVisibility(VISIBLE);
        messageText.setText(R.string.tip_msg_6);

        layoutMessageBelowCenter();

        startOffset = crossStitchView.getOffset();
        animateStep6Loop();
    }

    public final void showStep7() {
        step = 7;
        RecyclerView colorRecycler = (RecyclerView) findViewById(R.id.quantized_color_recycler_view);
        highlightView(colorRecycler.getChildAt(13));
        pointerView.setTranslationX(0);
        pointerView.setTranslationY(0);
        pointerView.setVisibility(VISIBLE);
        messageText.setText(R.string.tip_msg_7);
        pointerView.setImageResource(R.drawable.ic_tutoria_arrow);

        layoutArrowOnBoundary();
    }

    public final void showStep8() {
        step = 8;
        View protect = findViewById(R.id.activity_main_button_protect);
        highlightView(protect);
        messageText.setText(R.string.tip_msg_8);
        pointerView.setImageResource(R.drawable.click);
        AnimationDrawable pointerDrawable = (AnimationDrawable) pointerView.getDrawable();
        pointerDrawable.start();

        layoutArrowAtCenter();
    }

    public final void showStep9() {
        step = 9;
        CrossStitchDialog customDialog = (CrossStitchDialog) findViewById(R.id.custom_dialog_view);
        View dialogView = customDialog.getChildAt(0);
        highlightView(dialogView);
        Rect purchaseButtonRect;
        View button = findViewById(R.id.free_unpick);

        int left = button.getLeft();
        int top = button.getTop();
        ViewParent parent = button.getParent();
        while (parent != this) {
            View vp = (View) parent;
            left += vp.getLeft();
            top += vp.getTop();
            parent = vp.getParent();
        }
        purchaseButtonRect = new Rect(left, top, left + button.getWidth(), top + button.getHeight());
        maskView.setTouchableRect(purchaseButtonRect);
        messageText.setVisibility(INVISIBLE);
        moveArrowToRect(purchaseButtonRect);
    }

    public final void showStep10() {
        step = 10;

        Rect rect = crossStitchView.getTipVisibleRect();

        View parentView = (View) crossStitchView.getParent();
        int offsetY = parentView.getTop();
        rect.top += offsetY;
        rect.bottom += offsetY;
        maskView.reset();
        maskView.addHighlight(rect);
        messageText.setText(R.string.tip_msg_10);
        messageText.setVisibility(VISIBLE);
        centerMessage();

        maskView.invalidate();

        fadeMask(true);
        inputEnabled = true;

        animateStep10Path();
    }

    public final void showStep11() {
        step = 11;
        maskView.reset();
        messageText.setText(R.string.tip_msg_11);
        pointerView.setVisibility(INVISIBLE);
        centerMessageInView();

        fadeMask(true);
        inputEnabled = true;
    }

    public void showStep12() {
        step = 12;
        inputEnabled = true;
        showingTips = true;

        View btnBack = findViewById(R.id.btnBack);

        int centerX = btnBack.getLeft();
        int centerY = btnBack.getTop();
        ViewParent parent = btnBack.getParent();
        while (parent != this) {
            View vp = (View) parent;
            centerX += vp.getLeft();
            centerY += vp.getTop();
            parent = vp.getParent();
        }
        centerX += btnBack.getWidth() / 2;
        centerY += btnBack.getHeight() / 2;
        int circleR = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
        Rect rect = new Rect(centerX - circleR, centerY - circleR, centerX + circleR, centerY + circleR);

        maskView.reset();
        maskView.addHighlight(rect);
        maskView.setCircleMode(true);

        messageText.setText(R.string.tip_msg_12);
        showArrowClick();
        fadeMask(true);
        btnBack.setEnabled(true);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(animation -> onArrowFadeUpdate(animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                maskView.setVisibility(VISIBLE);
                messageText.setVisibility(VISIBLE);
                pointerView.setVisibility(VISIBLE);
            }

        });
        animator.start();
    }

    public final void fadeOutTips() {
        handler.sendEmptyMessageDelayed(21, 300);
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(this::onMaskAlphaUpdate);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                maskView.setVisibility(GONE);
                messageText.setVisibility(GONE);
                if (skipView != null) {
                    removeView(skipView);
                    skipView = null;
                    if (tipListener != null) tipListener.onTipsHidden();
                    View btnBack = findViewById(R.id.btnBack);
                    btnBack.setEnabled(true);
                }
            }
        });
        animator.start();
    }
}
