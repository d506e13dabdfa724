/*
 * Draws one tile holding date and coin text over a rounded background, and animates it between
 * looks chosen by an integer state. The owner calls setViews once the children exist, then
 * setState to apply a look. Later, trigger (from DailyTipDialog.SignItemListener) animates the
 * tile: state 1 shrinks into state 3, and state 4 grows into state 2. One Paint, whose color every
 * state and every animation frame rewrites, fills the background in drawChild. When an animation
 * ends, the view posts a numbered message to the Handler given by setHandler.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.DailyTipDialog;

public class DailyTipItemView extends FrameLayout implements DailyTipDialog.SignItemListener {

    private Handler handler;

    /**
     * Shared by drawChild and every color change; its color is the tile background, rewritten by
     * setState and on each animation frame.
     */
    private Paint paint;
    private RectF rect;
    /**
     * Pixel radius used for both corner axes of the rounded background.
     */
    private int cornerRadius;

    private TextView dateView;
    private View rewardView;
    private TextView coinsView;
    private View maskView;
    private View clearView;
    /**
     * Last value passed to setState, and only setState writes it; trigger reads it to pick an
     * animation.
     */
    private int state;

    /**
     * This view's own params in its parent, kept so setState and both animations can resize the
     * tile by editing and reapplying the same object.
     */
    private LinearLayout.LayoutParams layoutParams;

    public DailyTipItemView(Context context) {
        this(context, null);
    }

    public DailyTipItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyTipItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawing();
    }

    private void initDrawing() {
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);

        rect = new RectF();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Background color in effect until setState or an animation replaces it.
        paint.setColor(0xffe5e1da);
    }

    /**
     * Must run once the children exist and before setState, adjustMargins, the text setters or
     * trigger, since they all use these fields without null checks.
     */
    public void setViews() {
        dateView = (TextView) findViewById(R.id.date);
        rewardView = findViewById(R.id.reward);
        coinsView = (TextView) findViewById(R.id.coins);
        maskView = findViewById(R.id.mask);
        clearView = findViewById(R.id.clear);

        // The cast assumes the parent is a LinearLayout; if the view has no params yet, new
        // wrap_content params with a 4dp bottom margin are built, and they take effect only when
        // setState applies them.
        layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.dimen_4dp);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The rounded background fills the whole canvas and is painted just before the date child,
        // so it lies under that child and any drawn after it, but over children drawn earlier.
        switch (child.getId()) {
            case R.id.date:
                rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                break;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * States 1 and 2 give the large size, 1.2 scale and widened margins, and differ only in
     * background and coin colors; states 3 and 4 give the normal size, and state 3 also shows the
     * mask and clear views. Any other value only stores the state and reapplies the current
     * params.
     */
    public void setState(int state) {
        this.state = state;
        switch (state) {
            case 1:
                paint.setColor(0xff2b252d);
                dateView.setScaleX(1.2f);
                dateView.setScaleY(1.2f);
                rewardView.setScaleX(1.2f);
                rewardView.setScaleY(1.2f);
                dateView.setTextColor(0xffffffff);
                coinsView.setTextColor(0xfff3ca00);
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.sign_width_large);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.sign_height_large);
                adjustMargins();
                break;
            case 2:
                paint.setColor(0xffff9a00);
                dateView.setScaleX(1.2f);
                dateView.setScaleY(1.2f);
                rewardView.setScaleX(1.2f);
                rewardView.setScaleY(1.2f);
                dateView.setTextColor(0xffffffff);
                coinsView.setTextColor(0xffffffff);
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.sign_width_large);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.sign_height_large);
                adjustMargins();
                break;
            // Scale, text colors and margins are not reset here, so a tile sent straight from a
            // large state keeps its 1.2 scale and wide margins.
            case 3:
                paint.setColor(0xffe5e2db);
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.sign_width_normal);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.sign_height_normal);
                maskView.setVisibility(VISIBLE);
                clearView.setVisibility(VISIBLE);
                break;
            case 4:
                paint.setColor(0xffe5e2db);
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.sign_width_normal);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.sign_height_normal);
                break;
            default:
                break;
        }
        // Applied on every call, unknown states included, so the parent lays the tile out again.
        setLayoutParams(layoutParams);
    }

    /**
     * The margins depend on the children's measured widths, so each is set in a one-shot global
     * layout listener. The date's left margin and the reward's right margin each become 20dp plus
     * a tenth of that child's width; a date 150px wide gets 20dp plus 15px.
     */
    public void adjustMargins() {
        final int marginNormal = getResources().getDimensionPixelOffset(R.dimen.dimen_20dp);
        dateView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (LayoutParams) dateView.getLayoutParams();
                layoutParams.setMargins(marginNormal + dateView.getMeasuredWidth() / 10, 0, 0, 0);
                dateView.setLayoutParams(layoutParams);
                // Removing itself stops the listener from running again on every later layout
                // pass, which its own setLayoutParams call would set off.
                dateView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        rewardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (LayoutParams) rewardView.getLayoutParams();
                layoutParams.setMargins(0, 0, rewardView.getMeasuredWidth() / 10 + marginNormal, 0);
                rewardView.setLayoutParams(layoutParams);
                rewardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setDateText(String dateString) {
        dateView.setText(dateString);
    }

    public void setCoinsText(String reward) {
        coinsView.setText(reward);
    }

    public void setDateWithAd() {
        dateView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.ic_daily_ad), null);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only states 1 and 4 animate; every other state ignores the call.
     */
    @Override
    public void trigger() {
        if (state == 1) {
             playUnlockAnimation();
        } else if (state == 4) {
            playLockAnimation();
        }
    }


    /**
     * Runs two animators in one set. htmlRadiusAnimator scales the clear view from 2.5 down to 1.5
     * over the first 200ms. htmlTransformerAnimator starts 400ms after the set begins and eases
     * everything from the large look (value 1) to the normal look (value 0) over 200ms, so the
     * clear view resumes at 1.5, where the first animator stopped, and ends at 1.
     */
    private void playUnlockAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        final ValueAnimator htmlRadiusAnimator = ValueAnimator.ofFloat(2.5f, 1.5f);
        htmlRadiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                clearView.setScaleX(value);
                clearView.setScaleY(value);
            }
        });
        htmlRadiusAnimator.setInterpolator(new DecelerateInterpolator());
        htmlRadiusAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The clear view is made visible only when scaling starts, so it first appears at
                // 2.5 scale.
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
        htmlRadiusAnimator.setDuration(200);

        // Sizes and margin deltas are read once, before the animation starts, so every frame
        // interpolates between fixed end points taken from the children's current widths.
        final int sNormal = getResources().getDimensionPixelOffset(R.dimen.sign_width_normal);
        final int hNormal = getResources().getDimensionPixelOffset(R.dimen.sign_height_normal);
        final int sDeltaW = getResources().getDimensionPixelOffset(R.dimen.sign_width_large) - sNormal;
        final int sDeltaH = getResources().getDimensionPixelOffset(R.dimen.sign_height_large) - hNormal;
        final int marginNormal = getResources().getDimensionPixelOffset(R.dimen.dimen_20dp);
        final int dateDeltaMargin = dateView.getWidth() / 10;
        final int rewardDeltaMargin = rewardView.getWidth() / 10;

        ValueAnimator htmlTransformerAnimator = ValueAnimator.ofFloat(1.0f, 0f);
        htmlTransformerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Each date text channel falls from 255 to 0 together as value goes from 1 to 0.
                int progress = (int) (255 * value);
                dateView.setTextColor(Color.argb(0xff, progress, progress, progress));

                FrameLayout.LayoutParams layoutParams = (LayoutParams) dateView.getLayoutParams();
                layoutParams.leftMargin = marginNormal + (int) (dateDeltaMargin * value);
                dateView.setLayoutParams(layoutParams);

                // The coin color runs from 0xf3, 0xca, 0 at value 1, which is state 1's coin
                // color, to all channels zero at value 0.
                coinsView.setTextColor(Color.argb(0xff, (int) (0xf3 * value), (int) (0xca * value), 0));
                layoutParams = (LayoutParams) rewardView.getLayoutParams();
                layoutParams.rightMargin = marginNormal + (int) (rewardDeltaMargin * value);
                rewardView.setLayoutParams(layoutParams);
                //paint 229 226 219
                paint.setColor(Color.argb(0xff, 229 + (int) (-0xba * value), 226 + (int) (-0xbd * value), 219 + (int) (-0xae * value)));
                // The background above runs from 229-0xba, 226-0xbd, 219-0xae (43, 37, 45) at
                // value 1, which is state 1's background, to 229, 226, 219 at value 0, which is
                // state 3's; the mask fades in as value falls.
                maskView.setAlpha(1f - value);

                float scale = 1f + 0.5f * value;
                clearView.setScaleX(scale);
                clearView.setScaleY(scale);

                scale = 1f + 0.2f * value;
                dateView.setScaleX(scale);
                dateView.setScaleY(scale);
                rewardView.setScaleX(scale);
                rewardView.setScaleY(scale);

                // The tile size moves from large at value 1 to normal at value 0; the int casts
                // truncate each intermediate step.
                DailyTipItemView.this.layoutParams.width = sNormal + (int) (sDeltaW * value);
                DailyTipItemView.this.layoutParams.height = hNormal + (int) (sDeltaH * value);
                DailyTipItemView.this.setLayoutParams(DailyTipItemView.this.layoutParams);
            }
        });
        htmlTransformerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                maskView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends in state 3, which fixes the normal size and shows the mask and clear views,
                // then posts message 2 after 200ms; setHandler must have been called before this
                // point.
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
        htmlTransformerAnimator.setInterpolator(new DecelerateInterpolator());
        htmlTransformerAnimator.setDuration(200);
        animatorSet.play(htmlRadiusAnimator);
        // after(400) sets a delay from the start of the set; it does not chain this animator after
        // the first one.
        animatorSet.play(htmlTransformerAnimator).after(400);
        animatorSet.start();
    }

    /**
     * The reverse path uses one 200ms animator that eases from the normal look (value 0) to the
     * large look (value 1), with the date and coin text rising together from 0 to 255 per channel.
     */
    private void playLockAnimation() {
        final int sNormal = getResources().getDimensionPixelOffset(R.dimen.sign_width_normal);
        final int hNormal = getResources().getDimensionPixelOffset(R.dimen.sign_height_normal);
        final int sDeltaW = getResources().getDimensionPixelOffset(R.dimen.sign_width_large) - sNormal;
        final int sDeltaH = getResources().getDimensionPixelOffset(R.dimen.sign_height_large) - hNormal;
        final int marginNormal = getResources().getDimensionPixelOffset(R.dimen.dimen_20dp);
        final int dateDeltaMargin = dateView.getWidth() / 10;
        final int rewardDeltaMargin = rewardView.getWidth() / 10;

        ValueAnimator htmlTransformerAnimator = ValueAnimator.ofFloat(0f, 1.0f);
        htmlTransformerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                int progress = (int) (255 * value);
                int color = Color.argb(0xff, progress, progress, progress);
                dateView.setTextColor(color);
                coinsView.setTextColor(color);

                FrameLayout.LayoutParams layoutParams = (LayoutParams) dateView.getLayoutParams();
                layoutParams.leftMargin = marginNormal + (int) (dateDeltaMargin * value);
                dateView.setLayoutParams(layoutParams);
                layoutParams = (LayoutParams) rewardView.getLayoutParams();
                layoutParams.rightMargin = marginNormal + (int) (rewardDeltaMargin * value);
                rewardView.setLayoutParams(layoutParams);
                //paint 229 226 219
                paint.setColor(Color.argb(0xff, 229 + (int)  (0x1a * value), 226 + (int) (-0x48 * value), 219 + (int) (-0xdb * value)));
                // The background above runs from 229, 226, 219 at value 0 to 229+0x1a, 226-0x48,
                // 219-0xdb (255, 154, 0) at value 1, which is state 2's background; the mask fades
                // out as value rises.
                maskView.setAlpha(1f - value);

                float scale = 1f + 0.5f * value;
                clearView.setScaleX(scale);
                clearView.setScaleY(scale);

                scale = 1f + 0.2f * value;
                dateView.setScaleX(scale);
                dateView.setScaleY(scale);
                rewardView.setScaleX(scale);
                rewardView.setScaleY(scale);

                DailyTipItemView.this.layoutParams.width = sNormal + (int) (sDeltaW * value);
                DailyTipItemView.this.layoutParams.height = hNormal + (int) (sDeltaH * value);
                DailyTipItemView.this.setLayoutParams(DailyTipItemView.this.layoutParams);
            }
        });
        htmlTransformerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The mask is shown so its fade-out can be seen, and it is hidden again when the
                // animation ends.
                maskView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                maskView.setVisibility(INVISIBLE);
                // Posts message 3 after 5000ms, then settles into state 2, which sets the final
                // scale, colors and size and reruns adjustMargins.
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
        htmlTransformerAnimator.setInterpolator(new DecelerateInterpolator());
        htmlTransformerAnimator.setDuration(200);
        htmlTransformerAnimator.start();
    }
}
