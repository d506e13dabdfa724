/*
 * Runs a one-step tutorial overlay on top of this frame layout's own content. setShowingTips(true)
 * adds a dimming TipMaskView, a hint image, a hint text and a skip link as extra children.
 * showTipsWhenReady then waits for the recycle_view list's first item, cuts a circular highlight
 * around it, and fades the highlight and hints in through the ValueAnimator callback. While
 * showingTips is true every touch is intercepted: a gesture that starts on the skip link is
 * forwarded to it, and a tap that starts and ends inside the highlight finishes the tutorial. Both
 * exits remove the overlay views and report to the TutorialListener.
 */
package com.elvalia.crossstitch.view.tip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalia.crossstitch.R;
import com.elvalia.photogameutil.core.ViewUtils;

public class TipHomeLayout extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

  /**
   * Controls touch interception and onTouchEvent; set by setShowingTips and cleared by hideTips.
   */
  public boolean showingTips;
  public ImageView tipImage;
  public TextView tipText;
  public TipMaskView maskView;
  public TextView skipView;
  /**
   * When true, the animation fades the whole mask view's alpha instead of the highlight shade;
   * nothing in this layout sets it, so the default false path runs.
   */
  public boolean reverseAnimation = false;
  /**
   * Decided on ACTION_DOWN only and kept for the rest of the gesture, so MOVE and UP events follow
   * the same choice.
   */
  public boolean skipPressed;
  public boolean maskPressed;
  public boolean tipsShown;
  /**
   * Set to 1 once the highlight is placed; onTouchEvent handles mask taps only in that state.
   */
  public int tipState;
  public TutorialListener tutorialListener;

  public TipHomeLayout(Context context) {
    this(context, null);
  }

  public TipHomeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TipHomeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Passing true builds and adds the overlay children, and this must happen before
   * showTipsWhenReady, layoutTipViews or hideTips, which dereference them. Each call with true
   * adds a fresh set and rebinds the fields. Passing false only clears the flag and removes
   * nothing.
   */
  public void setShowingTips(boolean showingTips) {
    this.showingTips = showingTips;
    if (showingTips) {
      maskView = new TipMaskView(getContext());
      maskView.setLayoutParams(
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      tipText = new TextView(getContext());
      tipText.setTextColor(Color.WHITE);
      tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          (float) getResources().getDimensionPixelSize(R.dimen.dimen_12sp));
      tipText.setLayoutParams(
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));

      tipImage = new ImageView(getContext());
      tipImage.setLayoutParams(
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
      // Kept hidden until showTipsWhenReady sets their content and layoutTipViews positions them.
      tipImage.setVisibility(INVISIBLE);
      tipText.setVisibility(INVISIBLE);

      // In a FrameLayout, child order is drawing order: the mask goes over the layout's existing
      // content and under the hint image, the text and the skip link.
      super.addView(maskView);
      super.addView(tipImage);
      super.addView(tipText);

      skipView = new TextView(getContext());
      skipView.setText(R.string.tip_skip);
      skipView.setCompoundDrawablePadding(
          getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
      Drawable drawable = getResources().getDrawable(R.drawable.ic_skip_p);
      // Compound drawables need explicit bounds, so the drawable's minimum size is used.
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      skipView.setCompoundDrawables(null, null, drawable, null);
      skipView.setGravity(Gravity.CENTER);
      // setFlags replaces all paint flags, which is why anti-aliasing is set again on the next
      // line.
      skipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      skipView.getPaint().setAntiAlias(true);
      int intendedColor = Color.parseColor("#FA337F");
      skipView.setTextColor(intendedColor);
      skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          (float) getResources().getDimensionPixelSize(R.dimen.dimen_14sp));
      // Fixed 36dp height; its position is set later through leftMargin and topMargin in
      // layoutTipViews.
      skipView.setLayoutParams(
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              getResources().getDimensionPixelSize(R.dimen.dimen_36dp)));
      super.addView(skipView);
      skipView.setOnClickListener(this::onSkipClick);
    }
  }

  /**
   * The overlay is removed before the listener is told, so listener code already sees showingTips
   * as false.
   */
  private void onSkipClick(View view) {
    hideTips();
    if (tutorialListener != null) {
      tutorialListener.onSkipped();
    }
  }

  /**
   * fadeIn runs the value from 1 to 0, otherwise from 0 to 1, over 200 ms; onAnimationUpdate maps
   * each value onto the mask and hint alphas.
   */
  public void animateMask(boolean fadeIn) {
    ValueAnimator animator =
        ValueAnimator.ofFloat(fadeIn ? 1.0f : 0.0f, fadeIn ? 0.0f : 1.0f);
    animator.setDuration(200);
    animator.addUpdateListener(this);
    animator.start();
  }

  /**
   * Places the hint image and text with translations from the top-left corner, where FrameLayout
   * puts these wrap-content children. Their positions are therefore in this layout's coordinates,
   * the same space as the mask's boundary rectangle.
   */
  public final void layoutTipViews() {
    int margin = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
    int imageWidth = getResources().getDimensionPixelSize(R.dimen.dimen_51dp);
    Rect rect = maskView.getBoundaryRect();

    // A 0 spec is UNSPECIFIED, so each view reports its natural size for its current drawable or
    // text.
    tipImage.measure(0, 0);
    tipText.measure(0, 0);
    skipView.measure(0, 0);

    // Example: a boundary with centerX 300 and bottom 500, imageWidth 150 px and an image height
    // of 120 gives the image translation (150, 440). The text then starts 24dp to the right of the
    // image and margin below it.
    float imageX = rect.centerX() - imageWidth;
    float imageY = rect.bottom - tipImage.getMeasuredHeight() / 2;
    tipImage.setTranslationX(imageX);
    tipImage.setTranslationY(imageY);

    float textX = tipImage.getTranslationX() + getResources()
        .getDimensionPixelSize(R.dimen.dimen_24dp);
    float textY = tipImage.getTranslationY() + tipImage.getMeasuredHeight() + margin;
    tipText.setTranslationX(textX);
    tipText.setTranslationY(textY);

    // The skip link is placed through margins rather than translation, which the getLeft/getTop
    // offsets in onTouchEvent rely on. Its right edge lines up with the text's right edge, 20dp
    // below the text.
    FrameLayout.LayoutParams layoutParams =
        (FrameLayout.LayoutParams) skipView.getLayoutParams();
    if (layoutParams != null) {
      layoutParams.leftMargin =
          (int) tipText.getTranslationX() + tipText.getMeasuredWidth()
              - skipView.getMeasuredWidth();
      layoutParams.topMargin = (int) tipText.getTranslationY()
          + tipText.getMeasuredHeight()
          + getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
      // Needed for the margin changes to take effect.
      skipView.requestLayout();
    }
  }

  /**
   * Returns false before setShowingTips(true) has created the skip link.
   */
  public final boolean isTouchOnSkip(MotionEvent event) {
    if (skipView == null) {
      return false;
    }
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      skipPressed = ViewUtils.isEventInsideView(skipView, event);
    }
    return skipPressed;
  }

  /**
   * Clearing showingTips first lets later touches reach the normal children again; the frame
   * animation is stopped before its view is removed.
   */
  public void hideTips() {
    showingTips = false;
    Drawable drawable = tipImage.getDrawable();
    if (drawable instanceof AnimationDrawable) {
      ((AnimationDrawable) drawable).stop();
    }
    removeView(tipImage);
    removeView(tipText);
    removeView(maskView);
    removeView(skipView);
  }

  /**
   * Polls every 200 ms through postDelayed on this view until the list child is available, then
   * highlights it and shows the hint. Once that is done it schedules nothing more, so one call
   * produces one display.
   */
  public void showTipsWhenReady() {
    // Retry until the list has laid out its first item.
    if (!(findViewById(
        R.id.recycle_view) != null
        && ((RecyclerView) findViewById(R.id.recycle_view)).getLayoutManager() != null
        && ((RecyclerView) findViewById(R.id.recycle_view)).getLayoutManager()
        .M(0) != null)) {
      postDelayed(this::showTipsWhenReady, 200);
      return;
    }
    tipState = 1;

    View aChild = ((RecyclerView) findViewById(R.id.recycle_view)).getLayoutManager()
        .M(0);
    // Circle mode makes the mask round off the square highlight.
    maskView.setCircleMode(true);
    Rect rect = new Rect();
    // A child's coordinates are relative to its parent, so adding each ancestor's left and top up
    // to this layout converts them; the child must be a descendant of this layout for the loop to
    // end.
    int offsetViewLeft = aChild.getLeft(), offsetViewTop = aChild.getTop();
    // Accumulate offsets up to this layout's coordinate space.
    View parent = (View) aChild.getParent();
    while (parent != TipHomeLayout.this) {
      offsetViewLeft += parent.getLeft();
      offsetViewTop += parent.getTop();
      parent = (View) parent.getParent();
    }
    offsetViewTop = offsetViewTop + aChild.getHeight() / 2;

    // The highlight is a square whose side is the child's width, centred on the child's vertical
    // midpoint. A child at (40, 100) sized 200x300 gives the rect (40, 150, 240, 350).
    rect.set(offsetViewLeft, offsetViewTop - aChild.getWidth() / 2,
        offsetViewLeft + aChild.getWidth(), offsetViewTop + aChild.getWidth() / 2);
    // Clears earlier holes so that only this child is highlighted.
    maskView.reset();
    maskView.addHighlight(rect);
    maskView.invalidate();
    // Starts with the highlight fully shaded and the hints transparent, then clears the highlight
    // while the hints appear.
    animateMask(true);
    tipsShown = true;
    tipText.setText(R.string.tip_home_msg);
    tipText.setVisibility(VISIBLE);
    tipImage.setVisibility(VISIBLE);
    tipImage.setImageResource(R.drawable.click);
    ((AnimationDrawable) tipImage.getDrawable()).start();
    // Runs after the text and image are set, so measurement uses the final content.
    layoutTipViews();
  }

  /**
   * A tap completes the tutorial only if it goes down inside the highlight, never leaves it while
   * moving, and comes up inside. Leaving cancels the press, and moving back in does not re-arm it.
   */
  public final void handleMaskTouch(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (maskView.isTouchInside(event.getX(), event.getY())) {
          maskPressed = true;
        } else {
          maskPressed = false;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (!maskView.isTouchInside(event.getX(), event.getY())) {
          if (maskPressed) {
            maskPressed = false;
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        if (maskView.isTouchInside(event.getX(), event.getY())) {
          if (maskPressed) {
            // The listener is told clear and then onTipsCompleted, after the overlay is gone.
            hideTips();
            if (tutorialListener != null) {
              tutorialListener.clear();
              tutorialListener.onTipsCompleted();
            }
          }
        }
        break;
    }
  }

  /**
   * With fadeIn the value goes from 1 to 0: highlightAlpha falls from maskAlpha to 0 while the
   * image and text alpha rise from 0 to 1. Invisible hints are left untouched.
   */
  @Override
  public void onAnimationUpdate(ValueAnimator valueAnimator) {
    float animatorValue = (float) valueAnimator.getAnimatedValue();
    if (reverseAnimation) {
      maskView.setAlpha(1.0f - animatorValue);
    } else {
      maskView.setHighlightAlpha(animatorValue);
    }
    if (tipImage.getVisibility() == VISIBLE) {
      tipImage.setAlpha(1.0f - animatorValue);
    }
    if (tipText.getVisibility() == VISIBLE) {
      tipText.setAlpha(1.0f - animatorValue);
    }
  }

  /**
   * While tips are showing, every touch is taken from the children and sent to onTouchEvent, so
   * the content under the mask gets none.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return showingTips || super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!showingTips) {
      return super.onTouchEvent(event);
    }
    if (isTouchOnSkip(event)) {
      // Coordinates are shifted into the skip link's own space, as dispatchTouchEvent expects, so
      // its click listener fires on a normal tap.
      MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
          event.getAction(), event.getX() - skipView.getLeft(),
          event.getY() - skipView.getTop(), event.getMetaState());
      skipView.dispatchTouchEvent(newEvent);
      return true;
    }
    // Touches are consumed either way, even outside the highlight or before it is placed.
    if (tipsShown && tipState == 1) {
      handleMaskTouch(event);
    }
    return true;
  }

  public void setTutorialListener(TutorialListener tutorialListener) {
    this.tutorialListener = tutorialListener;
  }

  /**
   * Callbacks for the two ways the tutorial ends; both run after the overlay views are removed.
   */
  public interface TutorialListener {
    void onSkipped();

    void clear();

    void onTipsCompleted();
  }
}
