/*
 * Draws one palette swatch: a tinted copy of a color bitmap with a symbol glyph, an optional
 * highlight, a bottom icon and a finished or locked badge. setData builds the tinted content.
 * onDraw composes every layer into an offscreen bitmap padded by 1dp on each side, then scales
 * that bitmap onto a size-by-size square. setData and onDraw share one Paint, so each step sets
 * the style, color and transfer mode it needs. Pressing dims the view to half opacity until
 * release, cancel or a drag outside.
 */
package com.elvalia.crossstitch.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.util.BitmapTinter;

public class ColorSelectorView extends View {

    /**
     * One dp in pixels; the border kept around the content inside the offscreen bitmap.
     */
    private int padding;
    private Paint paint;
    private int size;
    private RectF highlightRect;
    private boolean selected;
    private boolean finished;
    private boolean locked;
    private char symbol;
    private Bitmap finishedIcon;
    private Bitmap lockedIcon;
    private Bitmap bottomIcon;
    private Bitmap colorBitmap;
    /**
     * Passed back to BitmapTinter on each setData call. It stays null until the first setData, and
     * onDraw draws nothing while it is null.
     */
    private Bitmap contentBitmap;
    private Bitmap offscreenBitmap;
    private Canvas offscreenCanvas;
    private float cornerRadius;
    private Rect sourceRect;
    private Rect destRect;
    private float textX;
    private float textY;

    public ColorSelectorView(CrossStitchListener callbacks, Bitmap colorBitmap,
                             Bitmap finishedIcon, Bitmap lockedIcon, Bitmap bottomIcon, int size) {
        super(callbacks.getBaseContext());
        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_1dp);
        this.colorBitmap = colorBitmap;
        this.finishedIcon = finishedIcon;
        this.lockedIcon = lockedIcon;
        this.bottomIcon = bottomIcon;
        this.size = size;
        // The buffer is the color bitmap plus padding on every side: a 60x60 bitmap with 3px
        // padding gives 66x66. onDraw then scales it to size through sourceRect and destRect.
        offscreenBitmap = Bitmap.createBitmap(colorBitmap.getWidth() + padding * 2,
                colorBitmap.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);
        sourceRect = new Rect(0, 0, offscreenBitmap.getWidth(), offscreenBitmap.getHeight());
        destRect = new Rect(0, 0, size, size);
        highlightRect = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(colorBitmap.getWidth() * 0.4f);
        paint.setFakeBoldText(true);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Places the symbol in the lower-left quarter of the content. With a 60px bitmap and 3px
        // padding, textX is 18 and the text size is 24. Subtracting half of descent plus ascent
        // moves the baseline so the glyph is vertically centered on the three-quarter line.
        textX = colorBitmap.getWidth() / 4 + padding;
        textY = colorBitmap.getHeight() * 3.0f / 4.0f + padding - (metrics.descent + metrics.ascent) / 2.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's constraints and always takes the fixed size given to the
        // constructor.
        setMeasuredDimension(size, size);
    }

    public void setData(int color, char symbol, boolean selected, boolean finished, boolean locked) {
        contentBitmap = BitmapTinter.tint(colorBitmap, contentBitmap, color);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // DST_OVER fills only behind the existing pixels. Fully transparent areas of the tint
        // become black and opaque ones are unchanged.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dimen_1dp);
        new Canvas(contentBitmap).drawRoundRect(new RectF(0, 0, contentBitmap.getWidth(),
                        contentBitmap.getHeight()), cornerRadius, cornerRadius, paint);
        this.selected = selected;
        this.finished = finished;
        this.symbol = symbol;
        this.locked = locked;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        invalidate();
    }

    /**
     * Only stores the flag; onDraw reads it when the view next draws.
     */
    public void setProtected(boolean locked) {
        this.locked = locked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (contentBitmap != null) {
            // The buffer is reused every frame, so it is cleared first; otherwise a removed
            // highlight or badge would linger.
            offscreenCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Drops the DST_OVER mode that setData leaves on the shared paint.
            paint.setXfermode(null);
            if (selected) {
                highlightRect.set(0, 0, offscreenCanvas.getWidth(), offscreenCanvas.getHeight());
                paint.setColor(Color.parseColor("#FFF6F24E"));
                paint.setStyle(Paint.Style.FILL);
                offscreenCanvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, paint);
            }
            offscreenCanvas.drawBitmap(contentBitmap, padding, padding, null);
            paint.setColor(Color.parseColor("#99C4C4C4"));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            offscreenCanvas.drawRoundRect(new RectF(padding, padding, padding + contentBitmap.getWidth(),
                    padding + contentBitmap.getHeight()), cornerRadius, cornerRadius, paint);
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);
            offscreenCanvas.drawBitmap(bottomIcon, padding, offscreenCanvas.getHeight() -
                    padding - bottomIcon.getHeight(), null);
            paint.setStyle(Paint.Style.FILL);
            // symbol, widened to int, selects the glyph in CrossStitchView.SYMBOLS. The glyph is
            // drawn white and filled, centered on textX.
            offscreenCanvas.drawText(CrossStitchView.SYMBOLS, symbol, 1, textX, textY, paint);
            // The finished badge wins: the locked badge shows only when the color is not finished.
            // Both sit in the bottom-right corner, inside the padding.
            if (finished) {
                offscreenCanvas.drawBitmap(finishedIcon, offscreenCanvas.getWidth() - finishedIcon.getWidth() - padding,
                        offscreenCanvas.getHeight() - finishedIcon.getHeight() - padding, null);
            } else if (locked) {
                offscreenCanvas.drawBitmap(lockedIcon, offscreenCanvas.getWidth() - lockedIcon.getWidth() - padding,
                        offscreenCanvas.getHeight() - lockedIcon.getHeight() - padding, null);
            }
            canvas.drawBitmap(offscreenBitmap, sourceRect, destRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging out restores full opacity, and the view does not dim again when the
                // finger comes back.
                if (!isTouchInside(this, event)) {
                    setAlpha(1.0f);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isTouchInside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        // Compares raw screen coordinates with the view's on-screen bounds, counting the edges as
        // inside.
        if (event.getRawX() < x || event.getRawX() > (x + view.getWidth()) ||
                event.getRawY() < y || event.getRawY() > (y + view.getHeight())) {
            return false;
        } else {
            return true;
        }
    }
}
