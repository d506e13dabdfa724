/*
 * Draws a translucent dark mask with clear or partly shaded holes and answers hit tests on those
 * holes. Each added highlight rectangle is cut out of a set of fill rectangles that first cover
 * the measured view. onDraw paints only the uncovered area at maskAlpha, then paints each hole
 * with a separately animated shade, optionally rounded into a circle through an offscreen bitmap.
 * A boundary rectangle tracks the union of the holes for placing hints. onMeasure must have run
 * before reset or addHighlight for the full-view fill and the boundary to have real sizes.
 */
package com.elvalia.crossstitch.view.tip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import com.elvalia.crossstitch.R;
import com.elvalia.photogameutil.core.BitmapUtils;

import java.util.HashSet;
import java.util.Set;

public class TipMaskView extends View {

  public int viewHeight;
  public int viewWidth;
  /**
   * 179 out of 255, about 70% opacity; also the upper end of highlightAlpha.
   */
  public int maskAlpha = 179;
  /**
   * Shade of the holes, from 0 to maskAlpha, set through setHighlightAlpha.
   */
  public int highlightAlpha;
  /**
   * Pieces of the view still covered by the mask. The HashSet uses Rect's value-based hash, so a
   * Rect must leave the set before its fields change.
   */
  public Set<Rect> fillRects = new HashSet<>();
  public Set<Rect> highlightRects = new HashSet<>();
  /**
   * Painted over the whole view only while fillRects is empty, that is, before any highlight is
   * added.
   */
  public int backgroundColor = Color.parseColor("#B3000000");
  public Paint maskPaint, highlightPaint;
  public boolean circleMode;
  public Bitmap circleBitmap;
  public Canvas circleCanvas;
  public Paint circlePaint;
  /**
   * When non-null, replaces the highlight rectangles as the hit area for isTouchInside.
   */
  public Rect touchableRect;
  public Rect boundaryRect;
  public int padding;

  public TipMaskView(Context context) {
    super(context, null, 0);
    maskPaint = new Paint();
    maskPaint.setStyle(Paint.Style.FILL);
    maskPaint.setColor(Color.BLACK);
    maskPaint.setAlpha(maskAlpha);
    highlightPaint = new Paint();
    highlightPaint.setStyle(Paint.Style.FILL);
    highlightPaint.setColor(Color.BLACK);
    touchableRect = null;
    boundaryRect = new Rect();
    padding = getResources().getDimensionPixelSize(R.dimen.dimen_24dp);
  }

  /**
   * The first call after reset seeds a rectangle for the whole view from the measured size, so
   * that rectangle is empty if called before onMeasure. Iterating over a copy avoids
   * ConcurrentModificationException, since subtractRect removes and adds entries in fillRects.
   */
  public void addHighlight(Rect rect) {
    if (fillRects.isEmpty()) {
      fillRects.add(new Rect(0, 0, viewWidth, viewHeight));
    }
    expandBoundary(rect);
    highlightRects.add(rect);
    Set<Rect> copyRects = new HashSet<>(fillRects);
    for (Rect fillRect : copyRects) {
      subtractRect(fillRect, rect);
    }
  }

  public void setHighlightRects(Set<Rect> highlightRects) {
    reset();
    for (Rect rect : highlightRects) {
      addHighlight(rect);
    }
  }

  /**
   * Replaces r1 with up to four pieces of it that lie outside r2, clipping r1 step by step; the
   * overlap is not added back. Example: r1 (0,0,100,200) minus r2 (20,50,80,150) yields left
   * (0,0,20,200), top (20,0,100,50), right (80,50,100,200) and bottom (20,150,80,200).
   */
  public final void subtractRect(Rect r1, Rect r2) {
    if (r1.bottom >= r2.top
        && r1.right >= r2.left
        && r1.top <= r2.bottom
        && r1.left <= r2.right) {
      // Removed before it is mutated, because changing a Rect changes its hash and the set could
      // no longer find it.
      fillRects.remove(r1);
      if (r1.left < r2.left) {
        Rect left = new Rect(r1.left, r1.top, r2.left, r1.bottom);
        r1.left = r2.left;
        fillRects.add(left);
      }
      if (r1.top < r2.top) {
        Rect top = new Rect(r1.left, r1.top, r1.right, r2.top);
        r1.top = r2.top;
        fillRects.add(top);
      }
      if (r1.right > r2.right) {
        Rect right = new Rect(r2.right, r1.top, r1.right, r1.bottom);
        r1.right = r2.right;
        fillRects.add(right);
      }
      if (r1.bottom > r2.bottom) {
        Rect rect = new Rect(r1.left, r2.bottom, r1.right, r1.bottom);
        fillRects.add(rect);
      }
    }
  }

  /**
   * boundaryRect is set inside out, with left at viewWidth and right at 0, so the first
   * expandBoundary takes the new rect's edges through its min and max tests.
   */
  public void reset() {
    boundaryRect.set(viewWidth, viewHeight, 0, 0);
    fillRects.clear();
    highlightRects.clear();
    touchableRect = null;
  }

  /**
   * Grows boundaryRect to the union with rect: the smaller left and top and the larger right and
   * bottom win.
   */
  public final void expandBoundary(Rect rect) {
    boundaryRect.left = rect.left >= boundaryRect.left ? boundaryRect.left : rect.left;
    boundaryRect.top = rect.top >= boundaryRect.top ? boundaryRect.top : rect.top;
    boundaryRect.right = rect.right <= boundaryRect.right ? boundaryRect.right : rect.right;
    boundaryRect.bottom = rect.bottom <= boundaryRect.bottom ? boundaryRect.bottom
        : rect.bottom;
  }

  /**
   * Horizontally the tip is centred under the boundary, clamped to padding from the sides, or
   * centred in the view if too wide. For example, viewWidth 1000, padding 24, tipWidth 300 and
   * centerX 100 give 100 - 150 = -50, which is moved to 24. Vertically it goes padding below the
   * boundary, above it when there is no room below, or against the bottom edge when neither fits.
   */
  public Point computeTipPosition(int tipWidth, int tipHeight) {
    int tipStartX = boundaryRect.centerX() - tipWidth / 2;
    if (tipStartX < padding) {
      if (tipWidth < viewWidth - padding * 2) {
        tipStartX = padding;
      } else {
        tipStartX = (viewWidth - tipWidth) / 2;
      }
    } else if (tipStartX + tipWidth + padding > viewWidth) {
      if (tipWidth < viewWidth - padding * 2) {
        tipStartX = viewWidth - padding - tipWidth;
      } else {
        tipStartX = (viewWidth - tipWidth) / 2;
      }
    }
    int tipStartY = boundaryRect.bottom + padding;
    // A bottom of 0 means no highlight has extended the boundary, so the tip is centred on the
    // boundary's centre instead.
    if (boundaryRect.bottom == 0) {
      tipStartY = boundaryRect.centerY() - tipHeight / 2;
    } else if (viewHeight - tipStartY < tipHeight + padding) {
      if (boundaryRect.top - padding <= tipHeight + padding) {
        tipStartY = viewHeight - padding - tipHeight;
      } else {
        tipStartY = boundaryRect.top - padding - tipHeight;
      }
    }

    return new Point(tipStartX, tipStartY);
  }

  /**
   * Edges are excluded: a touch exactly on a border counts as outside.
   */
  public boolean isTouchInside(float touchX, float touchY) {
    if (null == touchableRect) {
      for (Rect rect : highlightRects) {
        if (touchX > rect.left
            && touchX < rect.right
            && touchY > rect.top
            && touchY < rect.bottom) {
          return true;
        }
      }
      return false;
    }
    return touchX > touchableRect.left
        && touchX < touchableRect.right
        && touchY > touchableRect.top
        && touchY < touchableRect.bottom;
  }

  public Rect getBoundaryRect() {
    return boundaryRect;
  }

  public Point getCenter() {
    return new Point(boundaryRect.centerX(), boundaryRect.centerY());
  }

  /**
   * Holes get no mask paint from fillRects, only their own highlight shade, so animating
   * highlightAlpha fades them without touching the fills.
   */
  @Override
  public void onDraw(Canvas canvas) {
    if (fillRects.isEmpty()) {
      canvas.drawColor(backgroundColor);
    } else {
      for (Rect rect : fillRects) {
        canvas.drawRect(rect, maskPaint);
      }
      for (Rect hightlightRect : highlightRects) {
        if (circleMode) {
          // The offscreen bitmap is rebuilt only when the highlight width changes.
          if (circleBitmap == null
              || circleBitmap.getWidth() != hightlightRect.width()) {
            circleBitmap =
                BitmapUtils.createBitmap(hightlightRect.width(), hightlightRect.height(),
                    Bitmap.Config.ARGB_8888);
            circleCanvas = new Canvas(circleBitmap);
            circleCanvas.setDrawFilter(
                new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeJoin(Paint.Join.ROUND);
            circlePaint.setStrokeCap(Paint.Cap.ROUND);
            circlePaint.setColor(Color.BLACK);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
          }

          canvas.drawRect(hightlightRect, highlightPaint);
          // Fill the bitmap with the remaining mask shade, then cut a transparent circle out of it
          circleCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
          // This alpha is chosen so that, laid over the highlight shade, the corners outside the
          // circle add up to maskAlpha and match the surrounding mask. With highlightAlpha 0 it is
          // 179; with highlightAlpha 179 it is 0. The divisor stays positive while
          // setHighlightAlpha receives values from 0 to 1.
          circleCanvas.drawColor(Color.argb(
              (maskAlpha - highlightAlpha) * 255 / (255 - highlightAlpha), 0, 0, 0));
          // The circle's diameter equals the bitmap width, so inside it only the highlight shade
          // shows.
          circleCanvas.drawCircle(circleBitmap.getWidth() / 2f,
              circleBitmap.getHeight() / 2f, circleBitmap.getWidth() / 2f, circlePaint);
          canvas.drawBitmap(circleBitmap, hightlightRect.left, hightlightRect.top, null);
        } else {
          // Without circle mode, the hole is drawn only while it has some shade.
          if (highlightAlpha != 0) {
            canvas.drawRect(hightlightRect, highlightPaint);
          }
        }
      }
    }
  }

  /**
   * Stores the measured size used by reset, addHighlight and computeTipPosition.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    viewHeight = MeasureSpec.getSize(heightMeasureSpec);
  }

  /**
   * Turning it off drops the bitmap, canvas and paint; onDraw builds them again on the next circle
   * draw.
   */
  public void setCircleMode(boolean circleMode) {
    this.circleMode = circleMode;
    if (!circleMode) {
      circleBitmap = null;
      circleCanvas = null;
      circlePaint = null;
    }
  }

  /**
   * An alpha from 0 to 1 scales maskAlpha, so 0.5 gives 89 and 1 makes the hole match the mask.
   */
  public void setHighlightAlpha(float alpha) {
    highlightAlpha = (int) (maskAlpha * alpha);
    highlightPaint.setAlpha(highlightAlpha);
    invalidate();
  }

  public void setTouchableRect(Rect rect) {
    this.touchableRect = rect;
  }
}
