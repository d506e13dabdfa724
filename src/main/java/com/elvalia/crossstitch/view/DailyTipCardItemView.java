/*
 * Square card drawn in a weighted row. drawChild paints a rounded background before the child with
 * id child and a translucent white overlay before the clear child. setState and the animators
 * recolor those shared paints and the date and coins texts. bindViews must run after inflation and
 * before setState or trigger, since both use the views it looks up. setHandler must also be called
 * before trigger, because each animation posts a delayed message to that handler when it ends.
 */
package com.elvalia.crossstitch.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.DailyTipDialog;

/**
 * A square card for one day of the daily dialog. setState picks its colors, and trigger
 * animates from state 1 to 3 or from state 4 to 2.
 */
public class DailyTipCardItemView extends FrameLayout implements DailyTipDialog.SignItemListener {

    /**
     * Last value passed to setState; trigger reads it to pick the animation. Values outside 1 to 4
     * change no colors.
     */
    private int state;
    private Paint backgroundPaint;
    private Paint shadowPaint;
    private RectF cardRect;
    private int cornerRadius;
    private TextView dateView;
    private View rewardView;
    private TextView coinsView;
    private View clearView;
    private Handler handler;
    /**
     * Width from the last measure pass, which the view reports as both its width and height.
     */
    private int measuredSize;

    public DailyTipCardItemView(Context context) {
        this(context, null);
    }

    public DailyTipCardItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyTipCardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        cardRect = new RectF();
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(0xffe5e1da);
        // Copies the background paint's settings, then switches to white at alpha 0xb2, that is
        // 178 of 255. The animations and state 3 use the same alpha.
        shadowPaint = new Paint(backgroundPaint);
        shadowPaint.setColor(0xb2ffffff);
    }

    public void bindViews() {
        dateView = (TextView) findViewById(R.id.date);
        rewardView = findViewById(R.id.reward);
        coinsView = (TextView) findViewById(R.id.coins);
        clearView = findViewById(R.id.clear);
        // The cast requires LinearLayout params. Width 0 with weight 2 shares the row's width by
        // weight, and a fresh params object is built when none is set yet.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        }
        layoutParams.width = 0;
        layoutParams.weight = 2;
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dimen_12dp);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredSize = MeasureSpec.getSize(widthMeasureSpec);
        // Makes the card square from the width spec alone; the height spec is ignored.
        setMeasuredDimension(measuredSize, measuredSize);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Each background is drawn just before its matching child, so the card sits under that
        // child and the overlay under the clear child. Both fill the whole canvas.
        if (child.getId() == R.id.child) {
            cardRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, backgroundPaint);
        } else if (child.getId() == R.id.clear) {
            cardRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, shadowPaint);
        }

        return super.drawChild(canvas, child, drawingTime);
    }

    public void setState(int state) {
        this.state = state;
        // Sets the end colors of each phase. State 1 is a dark card with yellow coins, 2 an orange
        // card with white text, 3 a light card with the overlay shown, and 4 a light card only.
        // States 3 and 4 leave the text colors as they are.
        switch (state) {
            case 1 : {
                backgroundPaint.setColor(0xff2b252d);
                dateView.setTextColor(0xffffffff);
                coinsView.setTextColor(0xfff3ca00);
                break;
            }
            case 2 : {
                backgroundPaint.setColor(0xffff9a00);
                dateView.setTextColor(0xffffffff);
                coinsView.setTextColor(0xffffffff);
                break;
            }
            case 3 : {
                backgroundPaint.setColor(0xffe5e2db);
                shadowPaint.setAlpha(178);
                clearView.setVisibility(VISIBLE);
                break;
            }
            case 4 : {
                backgroundPaint.setColor(0xffe5e2db);
                break;
            }
            default: {
                break;
            }
        }
        invalidate();
    }

    public void setDateText(String dateText) {
        dateView.setText(dateText);
    }

    public void setCoinsText(String coinsText) {
        coinsView.setText(coinsText);
    }

    public void setDateWithAd() {
        dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_daily_ad), null);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void trigger() {
        // Only states 1 and 4 animate; any other state ignores the call.
        if (state == 1) {
            animateIn();
        } else if (state == 4) {
            animateOut();
        }
    }

    private void animateIn() {
        AnimatorSet animatorSet = new AnimatorSet();
        // First phase: over 200 ms the clear child shrinks from 2.5 to 1.5 times its size. It is
        // made visible, with a transparent overlay, when the phase starts.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(2.5f, 1.5f);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                clearView.setScaleX(value);
                clearView.setScaleY(value);
            }
        });
        scaleAnimator.setInterpolator(new DecelerateInterpolator());
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                shadowPaint.setAlpha(0);
                clearView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleAnimator.setDuration(200);
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1, 0);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // As value goes from 1 to 0, the date text fades from white to black and the coins
                // from (243,202,0) to black.
                int color = Color.argb(255, (int) (255*value), (int) (255*value), (int) (255*value));
                dateView.setTextColor(color);
                color = Color.argb(255, (int) (243*value), (int) (202*value), 0);
                coinsView.setTextColor(color);
                // At value 1 this gives (43,37,45), the state 1 color 0xff2b252d. At 0 it gives
                // (229,226,219), the state 3 color, so the fade ends where setState(3) starts.
                color = Color.argb(255, (int) (-186*value) + 229, (int) (-189*value) + 226, (int) (-174*value) + 219);
                backgroundPaint.setColor(color);
                shadowPaint.setAlpha((int) (178*(1- value)));
                // Scale runs from 1.5, where the first phase stopped, down to 1, while the overlay
                // alpha rises from 0 to 178.
                float scale = 1 + 0.5f * value;
                clearView.setScaleX(scale);
                clearView.setScaleY(scale);
                invalidate();
            }
        });
        fadeAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                shadowPaint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // setState(3) fixes the final colors and the overlay, and message 2 is posted 200
                // ms later.
                setState(3);
                handler.sendEmptyMessageDelayed(2, 200);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.setDuration(200);
        animatorSet.play(scaleAnimator);
        // The fade starts 200 ms after the set begins, right when the 200 ms scale phase ends.
        animatorSet.play(fadeAnimator).after(200);
        animatorSet.start();
    }

    private void animateOut() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                int color = Color.argb(255, (int) (255*value), (int) (255*value), (int) (255*value));
                dateView.setTextColor(color);
                coinsView.setTextColor(color);
                // The background goes from (229,226,219) at 0 to (255,154,0) at 1, the state 2
                // color 0xffff9a00. Both texts brighten from black to white.
                color = Color.argb(255, (int) (26*value) + 229, (int) (-72*value) + 226, (int) (-219*value) + 219);
                backgroundPaint.setColor(color);
                // The overlay fades from 178 to 0 while the clear child grows from 1 to 1.5 times
                // its size.
                shadowPaint.setAlpha((int) (178*(1- value)));
                float scale = 1 + 0.5f * value;
                clearView.setScaleX(scale);
                clearView.setScaleY(scale);
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                shadowPaint.setAlpha(178);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves the overlay transparent, posts message 3 after 5000 ms, then fixes the
                // state 2 colors.
                shadowPaint.setAlpha(0);
                handler.sendEmptyMessageDelayed(3, 5000);
                setState(2);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.start();
    }
}
