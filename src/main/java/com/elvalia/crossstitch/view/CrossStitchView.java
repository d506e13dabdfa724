/*
 * Displays a cross-stitch grid built from a pattern bitmap, where each distinct pixel color
 * becomes a numbered symbol, and lets the user stitch or cut cells by tapping and dragging.
 * Drawing goes into offscreen bitmaps: canvasBitmap holds the zoomed grid at levels 1 and 2, and
 * previewBitmap holds the level-0 overview, which stacks the dimmed pattern, cellBitmap (a compact
 * image of stitched cells) and two guide lines. Parallel row-by-column grids record expected
 * symbols, stitches, wrong stitches and highlights. Each edit updates those grids, the per-symbol
 * remaining counts, the screen tile, cellBitmap and the PreviewListener together, and the edits of
 * one gesture become one undo step on finger-up. The load methods call PreviewListener, and
 * several paths call CrossStitchListener without a null check, so both listeners are set before a
 * pattern is loaded. Layout may come before or after the load, because onMeasure and the load
 * methods each finish the setup when the other has already run.
 */
package com.elvalia.crossstitch.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.bean.CrossStitch;
import com.elvalia.crossstitch.bean.OnePiece;
import com.elvalia.crossstitch.bean.StitchMode;
import com.elvalia.crossstitch.bean.RedoUndoOpt;
import com.elvalia.crossstitch.dao.entity.CrossStitch2;
import com.elvalia.crossstitch.util.BitmapTinter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CrossStitchView extends View {
    private static final String TAG = CrossStitchView.class.getSimpleName();
    /**
     * Symbol values stored in symbolGrid are small indices (0, 1, 2…) into this table, and
     * drawCell passes that index to drawText, so symbol 3 is shown as 'D'. The table has 32
     * entries, which is why loadPattern returns null for patterns with more than 32 colors.
     */
    public static final char[] SYMBOLS = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6'};

    /**
     * previewSrcRect and previewDstRect are the source rectangles used by the zoom transition for
     * the two bitmaps; patternRect spans the whole pattern bitmap, one pixel per cell.
     */
    private Rect previewSrcRect, previewDstRect, patternRect;
    /**
     * During the transition, animSrcRectF is where canvasBitmap lands on screen and animDstRectF
     * is the full-view rectangle that previewBitmap is stretched into. fitRectF is the pattern's
     * centred rectangle in the overview.
     */
    private RectF animSrcRectF, animDstRectF, fitRectF;
    /**
     * previewBitmap has two roles: at level 0 it holds the rendered overview, and during a
     * two-finger pan it is the back buffer that applyViewport swaps with canvasBitmap.
     */
    private Bitmap patternBitmap, previewBitmap;
    private Canvas previewCanvas;
    private Paint symbolPaint, shadePaint, strokePaint, dimPaint, labelPaint, bitmapPaint, fadePaint, previewPaint;
    /**
     * While animating is true, touches are ignored and onDraw blends two bitmaps; the animator's
     * end callback clears it. pressed marks a one-finger stitching gesture in progress, and moved
     * records that the gesture touched the grid.
     */
    private boolean animating, moved, pressed;
    /**
     * Starts true; the first edit after a load or setSaved(true) clears it and fires onUnsaved.
     */
    private boolean saved = true;
    /**
     * marginX and marginY are the empty borders around the pattern in the overview, and
     * fitCellSize is the overview cell size in pixels. downX and downY hold the drag's last anchor
     * point.
     */
    private float marginX, marginY, textOffsetX, textOffsetY, fitCellSize, downX, downY, pinchCenterX, pinchCenterY;
    /**
     * Finger distance at the last pinch step; 0 means no two-finger baseline has been recorded
     * since the last finger-up.
     */
    private double pinchDistance;
    // times of the last two taps, used to detect a double tap
    private long[] tapTimes = new long[2];
    /**
     * Screen position of the grid's top-left corner at zoom levels 1 and 2. Most paths clamp it to
     * the range from view size minus grid size up to 0.
     */
    private int offsetX, offsetY;
    /**
     * Cell size in pixels for the current zoom: minCellSize at level 1 and blankWidth at level 2.
     */
    private int cellSize;
    /**
     * Row and column last handled by a tap or drag, used to fill cells skipped by a fast drag.
     */
    private int lastRow, lastCol;
    /**
     * The template is tinted once per color in the load methods; the blank, outline and warning
     * tiles are drawn over or under each cell.
     */
    private Bitmap pieceTemplateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern2),
        blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank), blankOutlineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_outline), warningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_warning);
    /**
     * Cell size at zoom level 2, equal to the blank tile's width.
     */
    int blankWidth = blankBitmap.getWidth();
    /**
     * Level-1 cell size, 60% of the tile width; for example a 100 px tile gives 60 px cells.
     */
    int minCellSize = (int) (blankWidth * 0.6f);
    /**
     * pinchStartOffsetX and pinchStartOffsetY are the offsets at the last pinch step. lastDrawX
     * and lastDrawY are the offsets canvasBitmap was last drawn at, which lets a pan shift the old
     * frame instead of redrawing it.
     */
    private int pinchStartOffsetX, pinchStartOffsetY, lastDrawX, lastDrawY;
    /**
     * Flat indices (row × columns + col) of correctly stitched cells, in stitching order.
     */
    private List<Integer> stitchedIndices;
    /**
     * Draws into canvasBitmap, the view-sized frame that onDraw shows at zoom levels 1 and 2.
     */
    private Canvas viewCanvas;
    private Bitmap canvasBitmap;
    /**
     * All grids are indexed [row][col]. errorGrid marks cells stitched with a symbol other than
     * the expected one, and highlightGrid marks cells whose expected symbol is the current
     * selection.
     */
    private boolean[][] stitchedGrid, highlightGrid, errorGrid;
    /**
     * symbolGrid holds each cell's expected symbol index; wrongSymbolGrid holds the symbol
     * actually stitched, and is read only where errorGrid is set.
     */
    private char[][] symbolGrid, wrongSymbolGrid;
    /**
     * Maps a symbol index to its piece, which carries the color, the tinted tile and the count of
     * cells still to stitch.
     */
    private Map<Character, OnePiece> pieceMap = new HashMap<>();

    /**
     * Operations of the gesture in progress. On finger-up they become one undo step; a second
     * finger reverts and discards them.
     */
    private Set<RedoUndoOpt> pendingOps;

    /**
     * redoStack holds undone steps, newest on top.
     */
    private Stack<Set> redoStack;
    /**
     * undoStack gets new steps at its tail and undo takes them from there; the head holds the
     * oldest step, which is dropped when the cap is reached.
     */
    private ArrayDeque<Set<RedoUndoOpt>> undoStack;
    /**
     * A symbol index into pieceMap. A value of 32 routes taps and drags to the cut branch, as CUT
     * mode does.
     */
    private char selectedChar = '\0';
    // zoomLevel: -1 before the first layout, 0 = whole pattern, 1 = stitching size, 2 = close-up
    private int patternRows, patternColumns, zoomLevel = -1, savedErrorCount, savedRemainCount;
    /**
     * Two lines along the overview's margins, rebuilt by buildGuides whenever the fit changes.
     */
    private Path guidePath, guidePathAlt;

    /**
     * When set, stitching only lands on cells whose expected symbol equals the selection.
     */
    private boolean protectedMode;
    private StitchMode stitchMode = StitchMode.STITCH;
    /**
     * The visible bounds are inclusive and hold the range last drawn by applyViewport. remainCount
     * counts cells that are unstitched or wrongly stitched.
     */
    private int visibleRowStart, visibleRowEnd, visibleColStart, visibleColEnd, remainCount, errorCount, pinchStartCellSize;
    /**
     * cellPaint uses CLEAR mode, so eraseCell punches a transparent hole in cellBitmap and the
     * dimmed pattern shows through in the overview.
     */
    private Paint cellPaint;
    /**
     * Holds only the stitched cells, cellPx pixels each, and renderPreview scales it into
     * fitRectF.
     */
    private Bitmap cellBitmap;
    private Canvas cellCanvas;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set to the blank tile's bounds and used as the source rectangle for every tile bitmap,
     * including the tinted and warning tiles.
     */
    private Rect srcRect = new Rect();
    /**
     * Scratch destination rectangle reused by drawCell and redrawCell.
     */
    private Rect dstRect = new Rect();
    private PreviewListener previewListener;
    private CrossStitchListener crossStitchListener;
    /**
     * The zoom transition animator; zoomIn and zoomOut cancel it when it is running.
     */
    private ValueAnimator animator;

    /**
     * Message 1 runs onZoomLevelChanged and refreshView later on this handler's thread, after the load
     * methods return.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(
                Message msg
        ) {
            switch (msg.what) {
                case 1:
                    if (crossStitchListener != null) {
                        crossStitchListener.onZoomLevelChanged(zoomLevel);
                    }

                    refreshView();

                    break;
            }
        }
    };

    public CrossStitchView(Context context) {
        this(context, null);
    }

    public CrossStitchView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CrossStitchView(
            Context context,
            AttributeSet attributeSet,
            int defStyle
    ) {
        // The decoded tile bitmaps and the two sizes derived from them are field initializers, so
        // they already exist when this body runs.
        super(context, attributeSet, defStyle);
        animSrcRectF = new RectF();
        animDstRectF = new RectF();
        previewSrcRect = new Rect();
        previewDstRect = new Rect();
        symbolPaint = new Paint();
        symbolPaint.setTextAlign(Paint.Align.CENTER);
        symbolPaint.setColor(Color.BLACK);
        symbolPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        symbolPaint.setAntiAlias(true);
        shadePaint = new Paint();
        shadePaint.setColor(Color.parseColor("#4C000000"));
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.0f);
        dimPaint = new Paint();
        dimPaint.setAlpha(60);
        labelPaint = new Paint();
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.parseColor("#6C5E33"));
        labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        labelPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        fadePaint = new Paint();
        fadePaint.setAntiAlias(true);
        previewPaint = new Paint();
        previewPaint.setAntiAlias(true);
        pendingOps = new HashSet<>();
        redoStack = new Stack<>();
        undoStack = new ArrayDeque<>();
        // Starts at the level-1 size; refreshView resets it from zoomLevel before each full
        // redraw.
        cellSize = minCellSize;
        srcRect.set(0, 0, blankBitmap.getWidth(), blankBitmap.getHeight());
        pieceMap.clear();
    }

    public void setPreviewListener(
            PreviewListener previewListener
    ) {
        this.previewListener = previewListener;
    }

    public void setCrossStitchListener(
            CrossStitchListener crossStitchListener
    ) {
        this.crossStitchListener = crossStitchListener;
    }

    /**
     * Computes the inclusive cell range visible at the given offsets, draws it into canvasBitmap,
     * reports it to the preview and stores it. For example, with a 1000 px tall view, 60 px cells
     * and offY −130, the start row is 130/60 = 2 and the end row is (1000 + 130 + 59)/60 = 19. Row
     * 2 starts at y = −10, so it is only partly on screen.
     */
    private void applyViewport(
            boolean showPreview,
            int offX,
            int offY,
            int cell
    ) {
        if (canvasBitmap != null) {
            int startRow = -offY / cell;
            // Adding cell − 1 rounds up, so a partly shown last row is included.
            int endRow = (viewHeight - offY + cell - 1) / cell;
            int startCol = -offX / cell;
            int endCol = (viewWidth - offX + cell - 1) / cell;
            // Each bound is clamped into 0..size−1, so a grid smaller than the view still gives an
            // in-range loop.
            if (startRow < 0) {
                startRow = 0;
            } else if (patternRows <= startRow) {
                startRow = patternRows - 1;
            }

            if (endRow < 0) {
                endRow = 0;
            } else if (endRow >= patternRows) {
                endRow = patternRows - 1;
            }

            if (startCol < 0) {
                startCol = 0;
            } else if (patternColumns <= startCol) {
                startCol = patternColumns - 1;
            }

            if (endCol < 0) {
                endCol = 0;
            } else if (endCol >= patternColumns) {
                endCol = patternColumns - 1;
            }

            // Text is 60% of the cell. Because ascent is negative, textOffsetY moves the baseline
            // below the centre by half the text height. For example, a 60 px cell with ascent −34
            // and leading 0 gives 30 + 17 = 47.
            symbolPaint.setTextSize(cell * 0.6f);
            labelPaint.setTextSize(cell * 0.6f);
            Paint.FontMetrics fontMetrics = symbolPaint.getFontMetrics();
            textOffsetX = cell / 2.0f;
            textOffsetY = cell / 2.0f - (fontMetrics.ascent + fontMetrics.leading) / 2.0f;
            // The pan path shifts the previous frame by the offset change since the last draw,
            // then redraws only four strips. The strips are the rows from the new top row to the
            // old one, the columns from the new left column to the old one, the rows from the old
            // bottom row to the new one, and the columns from the old right column to the new one.
            // This relies on the visible-range fields still holding the previous call's range.
            if (showPreview) {
                // Allocated lazily at canvasBitmap's size; the bitmap it replaces becomes the back
                // buffer after the swap.
                if (previewBitmap == null) {
                    previewBitmap = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    previewCanvas = new Canvas(previewBitmap);
                    previewCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                }

                // swap buffers, shift the old content and only draw the newly exposed cells
                Bitmap tempBitmap = canvasBitmap;
                Canvas tempCanvas = viewCanvas;
                viewCanvas = previewCanvas;
                canvasBitmap = previewBitmap;
                previewBitmap = tempBitmap;
                previewCanvas = tempCanvas;
                // Cleared first, because the shifted copy leaves an uncovered band along one or
                // two edges.
                viewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                viewCanvas.drawBitmap(previewBitmap, offX - lastDrawX, offY - lastDrawY, null);
                drawCellRange(startRow, startCol, visibleRowStart, endCol, offX, offY, cell, textOffsetX, textOffsetY);
                drawCellRange(startRow, startCol, endRow, visibleColStart, offX, offY, cell, textOffsetX, textOffsetY);
                drawCellRange(visibleRowEnd - 1, startCol, endRow, endCol, offX, offY, cell, textOffsetX, textOffsetY);
                drawCellRange(startRow, visibleColEnd - 1, endRow, endCol, offX, offY, cell, textOffsetX, textOffsetY);

            } else {
                viewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawCellRange(startRow, startCol, endRow, endCol, offX, offY, cell, textOffsetX, textOffsetY);
            }

            // Called without a null check, so a PreviewListener must be set before any redraw.
            previewListener.highlightCell(startRow, startCol, endRow, endCol);
            // Stored only after drawing, because the strip drawing above reads the previous range.
            this.visibleRowStart = startRow;
            this.visibleColStart = startCol;
            this.visibleRowEnd = endRow;
            this.visibleColEnd = endCol;
            lastDrawX = offX;
            lastDrawY = offY;
            // A caller coming from the overview sets animating first, and the freshly drawn frame
            // then zooms in through the transition.
            if (animating) {
                animateTransition(true);
            }

            invalidate();
        }
    }

    /**
     * Animates between the overview and the zoomed frame over 350 ms. A progress of 1 is overview
     * geometry: previewBitmap is shown whole and canvasBitmap is squeezed onto its footprint
     * inside the fitted pattern at alpha 0. A progress of 0 shows canvasBitmap full-screen at
     * alpha 255 over a magnified corner of the overview. fadeOut true runs progress from 1 to 0
     * (zooming in); false runs it from 0 to 1 (zooming out).
     */
    private void animateTransition(
            boolean fadeOut
    ) {
        previewSrcRect.set(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        animDstRectF.set(0.0f, 0.0f, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        // Where the zoomed frame's top-left sits in the overview. For example, marginX 20, offsetX
        // −600, fitCellSize 10 and cellSize 60 give 20 + 100 = 120.
        final float finalOffScreenX = marginX - offsetX * fitCellSize / cellSize;
        final float finalOffScreenY = marginY - offsetY * fitCellSize / cellSize;
        float[] animVals = new float[2];
        // With fadeOut the array is {1, 0}; otherwise it is {0, 1}.
        animVals[0] = fadeOut ? 1.0f : 0.0f;
        if (!fadeOut) {
            animVals[1] = 1.0f;
        }

        animator = ValueAnimator.ofFloat(animVals);
        animator.setDuration(350L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Also runs when zoomIn or zoomOut cancels the animator, because
                // ValueAnimator.cancel notifies onAnimationEnd too. Either way, touch input is
                // re-enabled and onDraw returns to a single bitmap.
                animating = false;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float progress = (Float) CrossStitchView.this.animator.getAnimatedValue();
                float scaleProgress = 1.0f - progress;
                // Interpolates the cell size between the overview size (progress 1) and the zoomed
                // size (progress 0); the rectangles below scale by cellFactor / cellSize.
                float cellFactor = fitCellSize * progress + cellSize * scaleProgress;
                float offX = finalOffScreenX * progress;
                float offY = finalOffScreenY * progress;
                animSrcRectF.set(offX, offY, offX + canvasBitmap.getWidth() * cellFactor / cellSize, offY + canvasBitmap.getHeight() * cellFactor / cellSize);
                float offXPrev = cellSize * scaleProgress / cellFactor * offX;
                float offYPrev = finalOffScreenY * (cellSize * scaleProgress / cellFactor);
                // At progress 1 this is the whole previewBitmap, so the overview appears unscaled.
                previewDstRect.set((int) offXPrev, (int) offYPrev, (int) (offXPrev + canvasBitmap.getWidth() * fitCellSize / cellFactor), (int) (canvasBitmap.getHeight() * fitCellSize / cellFactor + offYPrev));
                // The zoomed frame's alpha follows 1 − progress, from invisible over the overview
                // to opaque when zoomed in.
                fadePaint.setAlpha((int) (scaleProgress * 255.0f));
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Both ranges are inclusive; startY/endY are rows and startX/endX are columns. x restarts at
     * the first column's screen position for each row.
     */
    private void drawCellRange(
            int startY,
            int startX,
            int endY,
            int endX,
            int offX,
            int offY,
            int cell,
            float textOffX,
            float textOffY
    ) {
        int y = offY + startY * cell;
        for (int i = startY; i <= endY; i++) {
            int x = offX + startX * cell;
            for (int j = startX; j <= endX; j++) {
                drawCell(i, j, x, y, cell, textOffX, textOffY);
                x += cell;
            }
            y += cell;
        }

    }

    /**
     * Stitched cells show the outline and then either the wrong symbol's tile with the warning
     * overlay, or the correct tile. Unstitched cells show the blank tile with the symbol letter.
     * Highlighted cells get the shade rectangle and black text, and the rest use labelPaint.
     */
    private void drawCell(
            int row,
            int col,
            int x,
            int y,
            int cell,
            float textOffX,
            float textOffY
    ) {
        dstRect.set(x, y, x + cell, y + cell);
        if (stitchedGrid[row][col]) {
            viewCanvas.drawBitmap(blankOutlineBitmap, srcRect, dstRect, bitmapPaint);
            if (errorGrid[row][col]) {
                OnePiece wrongOnePiece = pieceMap.get(wrongSymbolGrid[row][col]);
                viewCanvas.drawBitmap(wrongOnePiece.getBitmap(), srcRect, dstRect, bitmapPaint);
                viewCanvas.drawBitmap(warningBitmap, srcRect, dstRect, bitmapPaint);
            } else {
                OnePiece correctOnePiece = pieceMap.get(symbolGrid[row][col]);
                viewCanvas.drawBitmap(correctOnePiece.getBitmap(), srcRect, dstRect, bitmapPaint);
            }
        } else {
            viewCanvas.drawBitmap(blankBitmap, srcRect, dstRect, bitmapPaint);
            if (highlightGrid[row][col]) {
                viewCanvas.drawRect(dstRect, shadePaint);
                // The symbol value is the offset into SYMBOLS with a count of 1, so exactly one
                // letter is drawn, centred by the CENTER alignment.
                viewCanvas.drawText(SYMBOLS, symbolGrid[row][col], 1, (float) x + textOffX, (float) y + textOffY, symbolPaint);
            } else {
                viewCanvas.drawText(SYMBOLS, symbolGrid[row][col], 1, (float) x + textOffX, (float) y + textOffY, labelPaint);
            }
        }

    }

    @Override
    protected void onDraw(
            Canvas canvas
    ) {
        // During a transition the overview is drawn first and the zoomed frame is blended over it
        // with fadePaint's alpha.
        if (animating) {

            canvas.drawBitmap(previewBitmap, previewDstRect, animDstRectF, previewPaint);
            canvas.drawBitmap(canvasBitmap, previewSrcRect, animSrcRectF, fadePaint);
        } else if (canvasBitmap != null) {
            // At level 0 the overview image from renderPreview is shown instead of the zoomed
            // frame.
            if (zoomLevel == 0 && previewBitmap != null) {
                canvas.drawBitmap(previewBitmap, 0.0f, 0.0f, bitmapPaint);
            } else {
                canvas.drawBitmap(canvasBitmap, 0.0f, 0.0f, null);
            }
        }

    }

    /**
     * On each real size change, reallocates the frame bitmap and refits the pattern. For example,
     * a 1080 × 1600 view with 54 columns and 100 rows gives cells of min(20, 16) = 16 px, marginX
     * (1080 − 864)/2 = 108 and marginY 0.
     */
    @Override
    protected void onMeasure(
            int widthSpec,
            int heightSpec
    ) {
        super.onMeasure(widthSpec, heightSpec);
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // A spec of 0 is UNSPECIFIED with size 0; such passes, and zero sizes, leave the buffers
        // untouched.
        if (widthSpec != 0 && heightSpec != 0 && width > 0 && height > 0) {
            if (width != viewWidth || height != viewHeight) {
                viewWidth = width;
                viewHeight = height;
                canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                viewCanvas = new Canvas(canvasBitmap);
                viewCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                // Before a pattern is loaded, only the buffer is made; the load methods do the
                // fitting once they run.
                if (patternBitmap != null) {
                    float cellWidth = (float) viewWidth / patternColumns;
                    float cellHeight = (float) viewHeight / patternRows;
                    fitCellSize = cellWidth >= cellHeight ? cellHeight : cellWidth;
                    marginX = ((float) viewWidth - patternColumns * fitCellSize) / 2.0f;
                    marginY = ((float) viewHeight - patternRows * fitCellSize) / 2.0f;
                    fitRectF = new RectF(marginX, marginY, marginX + fitCellSize * patternColumns, marginY + fitCellSize * patternRows);
                    buildGuides();
                    // A pattern loaded before the first layout leaves zoomLevel at −1, and it
                    // becomes the overview here.
                    if (zoomLevel == -1) {
                        zoomLevel = 0;
                        if (crossStitchListener != null) {
                            crossStitchListener.onZoomLevelChanged(zoomLevel);
                        }
                    }

                    // Only the lower bound is enforced, so after a size change the grid's right
                    // and bottom edges stay on or beyond the view's edges.
                    if (zoomLevel != 0) {
                        offsetX = Math.max(offsetX, viewWidth - cellSize * patternColumns);
                        offsetY = Math.max(offsetY, viewHeight - cellSize * patternRows);
                    }

                    // cellBitmap's cell size depends on the view size, so it is rebuilt before the
                    // redraw.
                    buildCellBitmap();
                    refreshView();
                }
            }
        }
    }

    /**
     * Ignores input while a transition runs. Any exception during handling is logged and
     * swallowed, and the method always returns true so the view keeps receiving the gesture's
     * later events.
     */
    @Override
    public boolean onTouchEvent(
            MotionEvent event
    ) {
        if (!animating) {
            try {

                logTouchEvent(event);

                // getAction is not masked, so pointer-down and pointer-up events carry the pointer
                // index in high bits and match none of these cases.
                switch (event.getAction()) {
                    // At zoom levels 1 and 2, a press inside the grid edits that cell at once and
                    // becomes the start of a drag. Any other press only records a tap time.
                    case MotionEvent.ACTION_DOWN:
                        moved = false;
                        if (zoomLevel != 0) {
                            pressed = true;
                            downX = event.getX();
                            downY = event.getY();
                            // Converts the touch point to a cell through the current offset and
                            // cell size.
                            lastRow = (int) (downY - offsetY) / cellSize;
                            lastCol = (int) (downX - offsetX) / cellSize;
                            if (lastRow < patternRows && lastCol < patternColumns && lastRow >= 0 && lastCol >= 0) {
                                // Any mode other than CUT stitches with the selection, unless the
                                // selection is 32; otherwise the press cuts.
                                if (stitchMode != StitchMode.CUT && selectedChar != 32) {
                                    // Already stitched cells are left alone, and protected mode
                                    // also skips cells whose expected symbol differs.
                                    if (!stitchedGrid[lastRow][lastCol] && (!protectedMode || selectedChar == symbolGrid[lastRow][lastCol])) {
                                        // A false flag records a stitch and true records a cut;
                                        // undo and redo invert each record by this flag and its
                                        // stored symbol.
                                        pendingOps.add(new RedoUndoOpt(lastRow, lastCol, false, selectedChar));
                                        stitchCell(lastRow, lastCol, true);
                                        onPieceFinished(selectedChar);
                                    }
                                } else if (stitchedGrid[lastRow][lastCol]) {
                                    boolean isWrong = errorGrid[lastRow][lastCol];
                                    pendingOps.add(new RedoUndoOpt(lastRow, lastCol, true, isWrong ? wrongSymbolGrid[lastRow][lastCol] : symbolGrid[lastRow][lastCol]));
                                    unstitchCell(lastRow, lastCol, true);
                                    previewListener.erasePixel(lastRow, lastCol, true);
                                    eraseCell(lastRow, lastCol);
                                    // Wrong stitches never lowered a piece's count, so only a
                                    // correct stitch can make its color unfinished again.
                                    if (!isWrong) {
                                        onPieceUnfinished(symbolGrid[lastRow][lastCol]);
                                    }
                                }
                                // A press inside the grid breaks out here without recording a tap
                                // time.
                                moved = true;
                                break;
                            }
                        }

                        // Shifts the two-slot history, so tapTimes[0] becomes the previous
                        // recorded time and tapTimes[1] the current one.
                        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                        tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() > 1) {
                            // a second finger cancels the stitches of the current gesture
                            moved = false;
                            pressed = false;
                            for (RedoUndoOpt redoUndoOpt : pendingOps) {
                                if (redoUndoOpt.isRedo()) {
                                    applyStitch(redoUndoOpt.getY(), redoUndoOpt.getX(), false, redoUndoOpt.getCharValue());
                                    previewListener.paintPixel(redoUndoOpt.getY(), redoUndoOpt.getX(), pieceMap.get(redoUndoOpt.getCharValue()).getColor(), false);
                                    redrawCell(redoUndoOpt.getY(), redoUndoOpt.getX());
                                    onPieceFinished(redoUndoOpt.getCharValue());
                                } else {
                                    unstitchCell(redoUndoOpt.getY(), redoUndoOpt.getX(), false);
                                    previewListener.erasePixel(redoUndoOpt.getY(), redoUndoOpt.getX(), false);
                                    eraseCell(redoUndoOpt.getY(), redoUndoOpt.getX());
                                    onPieceUnfinished(redoUndoOpt.getCharValue());
                                }
                            }

                            pendingOps.clear();
                            // Distance and midpoint of the first two pointers drive both the zoom
                            // thresholds and the pan.
                            float deltaX = event.getX(0) - event.getX(1);
                            float deltaY = event.getY(0) - event.getY(1);
                            double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                            float centerX = (event.getX(0) + event.getX(1)) / 2.0f;
                            float centerY = (event.getY(0) + event.getY(1)) / 2.0f;
                            // With no baseline yet (the first two-finger move of a gesture),
                            // control skips to the end of this branch and records one.
                            if (pinchDistance != 0.0D) {
                                // Zooming in needs the spread to exceed a third of the view width
                                // and to double the baseline. For example, on a 1080 px view with
                                // a 200 px baseline, the fingers must be more than 400 px apart.
                                if (distance > (double) (canvasBitmap.getWidth() / 3) && distance > pinchDistance * 2.0 && zoomLevel != 2) {
                                    // pinch out: zoom in one level
                                    pinchStartCellSize = cellSize;
                                    if (zoomLevel == 0) {
                                        zoomLevel = 1;
                                        cellSize = minCellSize;
                                        animating = true;
                                        // Keeps the overview point that was under the pinch start
                                        // under the current midpoint; this simplifies to centre −
                                        // (cellSize / fitCellSize) × (pinchCenter − margin). For
                                        // example, margin 108, fitCellSize 16, cellSize 60 and
                                        // both centres at 508 give 508 − 3.75 × 400 = −992.
                                        offsetX = (int) (marginX + centerX - pinchCenterX - ((float) cellSize / fitCellSize - 1.0F) * (pinchCenterX - marginX));
                                        offsetY = (int) (marginY + centerY - pinchCenterY - ((float) cellSize / fitCellSize - 1.0F) * (pinchCenterY - marginY));
                                    } else {
                                        zoomLevel = 2;
                                        cellSize = blankWidth;
                                        // The same anchoring, measured from the previous zoom
                                        // step's offset and cell size instead of the overview
                                        // margins.
                                        offsetX = (int) (pinchStartOffsetX + centerX - pinchCenterX - ((float) cellSize / pinchStartCellSize - 1.0F) * (pinchCenterX - pinchStartOffsetX));
                                        offsetY = (int) (pinchStartOffsetY + centerY - pinchCenterY - ((float) cellSize / pinchStartCellSize - 1.0F) * (pinchCenterY - pinchStartOffsetY));
                                    }

                                    // Clamps into [view − grid, 0]. A grid narrower than the view
                                    // makes the lower bound positive, so min pins it to 0.
                                    offsetX = Math.min(0, Math.max(offsetX, viewWidth - cellSize * patternColumns));
                                    offsetY = Math.min(0, Math.max(offsetY, viewHeight - cellSize * patternRows));
                                    // Each step resets the baseline, so the next level needs
                                    // another doubling or halving from here.
                                    pinchDistance = distance;
                                    pinchStartOffsetX = offsetX;
                                    pinchStartOffsetY = offsetY;
                                    pinchCenterX = centerX;
                                    pinchCenterY = centerY;
                                    pinchStartCellSize = cellSize;
                                } else if (!(pinchDistance <= (double) (canvasBitmap.getWidth() / 3)) && !(distance >= pinchDistance * 0.5) && zoomLevel != 0) {
                                    // pinch in: zoom out one level
                                    if (zoomLevel == 2) {
                                        zoomLevel = 1;
                                        cellSize = minCellSize;
                                        offsetX = (int) (pinchStartOffsetX + centerX - pinchCenterX - ((float) cellSize / pinchStartCellSize - 1.0F) * (pinchCenterX - pinchStartOffsetX));
                                        offsetY = (int) (pinchStartOffsetY + centerY - pinchCenterY - ((float) cellSize / pinchStartCellSize - 1.0F) * (pinchCenterY - pinchStartOffsetY));
                                        offsetX = Math.min(0, Math.max(offsetX, viewWidth - cellSize * patternColumns));
                                        offsetY = Math.min(0, Math.max(offsetY, viewHeight - cellSize * patternRows));
                                    } else {
                                        // Leaving level 1 only sets the flag; the refreshView call
                                        // below renders the overview and starts the zoom-out
                                        // transition.
                                        animating = true;
                                        cellSize = minCellSize;
                                        zoomLevel = 0;
                                    }

                                    pinchStartCellSize = cellSize;
                                    pinchDistance = distance;
                                    pinchStartOffsetX = offsetX;
                                    pinchStartOffsetY = offsetY;
                                    pinchCenterX = centerX;
                                    pinchCenterY = centerY;
                                } else if (zoomLevel != 0) {
                                    // two finger pan
                                    offsetX = (int) (pinchStartOffsetX + centerX - pinchCenterX);
                                    // Panning uses the total displacement since the baseline,
                                    // because the break below skips the baseline update at the end
                                    // of this branch.
                                    offsetY = (int) (pinchStartOffsetY + centerY - pinchCenterY);
                                    // When an edge is hit, the offset is pinned and the baseline
                                    // is moved to the current midpoint, so moving back starts
                                    // immediately instead of first undoing the overshoot.
                                    if (offsetX > 0) {
                                        offsetX = 0;
                                        pinchStartOffsetX = 0;
                                        pinchCenterX = centerX;
                                    } else if (offsetX < viewWidth - patternColumns * cellSize) {
                                        pinchStartOffsetX = offsetX = viewWidth - patternColumns * cellSize;
                                        pinchCenterX = centerX;
                                    }

                                    if (offsetY > 0) {
                                        // At the top, the grid may move down by up to
                                        // getMessageBottom() pixels instead of stopping at 0.
                                        int maxOffsetY = crossStitchListener.getMessageBottom();
                                        if (offsetY > maxOffsetY) {
                                            offsetY = maxOffsetY;
                                        }

                                        pinchStartOffsetY = 0;
                                        pinchCenterY = centerY;
                                    } else if (offsetY < viewHeight - patternRows * cellSize) {
                                        pinchStartOffsetY = offsetY = viewHeight - patternRows * cellSize;
                                        pinchCenterY = centerY;
                                    }

                                    // Recomputes the cell size from the level before the
                                    // incremental redraw.
                                    if (zoomLevel == 1) {
                                        cellSize = minCellSize;
                                    } else {
                                        cellSize = blankWidth;
                                    }

                                    // Passing true makes applyViewport shift the previous frame
                                    // and draw only the newly exposed strips.
                                    applyViewport(true, offsetX, offsetY, cellSize);
                                    break;
                                }

                                // After a zoom step the whole view is redrawn at the new level, or
                                // the overview is shown.
                                refreshView();
                                if (crossStitchListener != null) {
                                    crossStitchListener.onZoomLevelChanged(zoomLevel);
                                    break;
                                }
                            }

                            // Reached on the first two-finger move of a gesture (or when no
                            // CrossStitchListener is set), and it stores the baseline for the
                            // checks above.
                            pinchDistance = distance;
                            pinchCenterX = centerX;
                            pinchCenterY = centerY;
                            pinchStartCellSize = cellSize;
                            pinchStartOffsetX = offsetX;
                            pinchStartOffsetY = offsetY;
                        } else if (pressed) {
                            stitchAlongDrag(event);
                            moved = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing the baseline makes the next two-finger gesture start fresh.
                        pinchDistance = 0.0D;
                        if (zoomLevel != 0 || !pressed) {
                            if (pressed) {
                                // Counts are reconciled only after a one-finger stitching gesture,
                                // not after a pinch.
                                refreshCounts();
                            }

                            pressed = false;
                            if (pendingOps.size() > 0) {
                                // keep at most 10 undo steps, reusing the oldest set
                                Set<RedoUndoOpt> newSet;
                                // When 10 steps are stored, the oldest is taken from the head,
                                // emptied, and reused as the next pendingOps, so the stack stays
                                // at 10. For example, pushing an 11th step leaves 10.
                                if (undoStack.size() >= 10) {
                                    newSet = undoStack.pop();
                                    newSet.clear();
                                } else {
                                    newSet = new HashSet<>();
                                }

                                undoStack.add(pendingOps);
                                pendingOps = newSet;
                                // A new edit discards the redo history.
                                if (!redoStack.isEmpty()) {
                                    redoStack.clear();
                                    if (crossStitchListener != null) {
                                        crossStitchListener.onRedoCleared();
                                    }
                                }

                                if (crossStitchListener != null) {
                                    crossStitchListener.onUndoAvailable();
                                }
                            }

                            // onUnsaved fires only on the first change since the view was last
                            // marked saved; the break skips the double-tap check.
                            if (moved) {
                                // The break skips the tap-time check, so an edit never counts as a
                                // tap.
                                if (saved && crossStitchListener != null) {
                                    crossStitchListener.onUnsaved();
                                }

                                saved = false;
                                break;
                            }
                        }

                        // The zoom check below fires when tapTimes[0], the previous recorded time,
                        // is within 200 ms of now. A press that records a time on ACTION_DOWN
                        // leaves that DOWN time in tapTimes[0], so a press released within 200 ms
                        // qualifies.
                        pressed = false;
                        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                        tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                        if (tapTimes[0] >= SystemClock.uptimeMillis() - 200L) {
                            // double tap zooms in around the tapped point
                            zoomLevel = 1;
                            // Zooms to level 1 from any level.
                            cellSize = minCellSize;
                            // Centres the tapped overview point. For example, with view width
                            // 1080, margin 108, fitCellSize 16, cellSize 60 and a tap at x 508,
                            // the offset is 540 − 3.75 × 400 = −960.
                            offsetX = (int) (canvasBitmap.getWidth() / 2.0F - cellSize / fitCellSize * (event.getX() - marginX));
                            offsetY = (int) (canvasBitmap.getHeight() / 2.0F - cellSize / fitCellSize * (event.getY() - marginY));
                            offsetX = Math.min(0, Math.max(offsetX, viewWidth - cellSize * patternColumns));
                            offsetY = Math.min(0, Math.max(offsetY, viewHeight - cellSize * patternRows));
                            // Set before refreshView, so applyViewport starts the zoom-in
                            // transition after drawing.
                            animating = true;
                            refreshView();
                            if (crossStitchListener != null) {
                                crossStitchListener.onZoomLevelChanged(zoomLevel);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR", e);
            }
        }

        return true;
    }

    /**
     * Maps the finger to a clamped cell. When the finger moved more than one cell since the last
     * handled cell, this fills a straight run from that cell along the drag direction. Slow moves
     * edit just the new cell, and staying in the same cell only moves the anchor.
     */
    private void stitchAlongDrag(
            MotionEvent event
    ) {
        float x = event.getX();
        float y = event.getY();

        // The cell under the finger is clamped into the grid, so dragging past an edge keeps
        // acting on the border cells.
        int row = (int) (y - offsetY) / cellSize;
        int col = (int) (x - offsetX) / cellSize;
        if (row < 0) {
            row = 0;
        } else if (row >= patternRows) {
            row = patternRows - 1;
        }

        if (col < 0) {
            col = 0;
        } else if (col >= patternColumns) {
            col = patternColumns - 1;
        }

        int deltaRow = Math.abs(row - lastRow);
        int deltaCol = Math.abs(col - lastCol);
        int[] xHistory;
        int[] yHistory;
        int i;
        if (deltaRow > 1 || deltaCol > 1) {
            // a fast drag skipped cells: fill the straight line in the drag direction
            double angle = Math.atan2(y - downY, x - downX);
            // The angle is from the previous anchor to the finger in screen coordinates. The
            // direction measured counter-clockwise from rightward is 360 minus the angle. For
            // example, dragging straight down gives atan2(200, 0) = 90°, then direction 270, which
            // selects the downward run.
            angle = angle * 180.0D / (Math.PI);
            double adjustedAngle = angle;
            if (angle < 0.0D) {
                adjustedAngle = angle + 360.0D;
            }

            double direction = 360.0D - adjustedAngle;
            // Directions within 22.5° of rightward fall to the final else and fill columns to the
            // right. The branches below cover up (67.5–112.5), left (157.5–202.5) and down
            // (247.5–292.5). Diagonal directions edit only the target cell.
            if (!(direction < 22.5D) && !(direction > 337.5D)) {
                if (direction > 67.5D && direction < 112.5D) {
                    // Upward run: deltaRow cells in rows lastRow − 1, lastRow − 2 and so on, in
                    // the same column.
                    xHistory = new int[deltaRow];
                    yHistory = new int[deltaRow];

                    for (i = 0; i < deltaRow; ++i) {
                        xHistory[i] = lastRow - i - 1;
                        yHistory[i] = lastCol;
                    }
                } else if (direction > 157.5D && direction < 202.5D) {
                    // Leftward run along lastRow, from lastCol − 1 back by deltaCol cells.
                    xHistory = new int[deltaCol];
                    yHistory = new int[deltaCol];

                    for (i = 0; i < deltaCol; ++i) {
                        xHistory[i] = lastRow;
                        yHistory[i] = lastCol - 1 - i;
                    }
                } else if (!(direction <= 247.5D) && !(direction >= 292.5D)) {
                    // Downward run: rows lastRow + 1 to lastRow + deltaRow in the same column.
                    xHistory = new int[deltaRow];
                    yHistory = new int[deltaRow];

                    for (i = 0; i < deltaRow; ++i) {
                        xHistory[i] = lastRow + i + 1;
                        yHistory[i] = lastCol;
                    }
                } else {
                    xHistory = new int[] {row};
                    yHistory = new int[] {col};
                }
            } else {
                // Rightward run along lastRow, from lastCol + 1 forward by deltaCol cells.
                xHistory = new int[deltaCol];
                yHistory = new int[deltaCol];

                for (i = 0; i < deltaCol; ++i) {
                    xHistory[i] = lastRow;
                    yHistory[i] = lastCol + i + 1;
                }
            }
        } else {
            if (deltaRow + deltaCol == 0) {
                // Moving the anchor within a cell keeps the next angle based on recent motion.
                downX = x;
                downY = y;
                lastRow = row;
                lastCol = col;
                return;
            }

            // A neighbouring cell, diagonal included, is edited on its own.
            xHistory = new int[] {row};
            yHistory = new int[] {col};
        }

        // xHistory holds row indices and yHistory column indices. Each cell follows the same
        // stitch and cut rules as a press, but without a per-cell invalidate.
        for (i = 0; i < xHistory.length; ++i) {
            if (stitchMode != StitchMode.CUT && selectedChar != 32) {
                if (!stitchedGrid[xHistory[i]][yHistory[i]] && (!protectedMode || selectedChar == symbolGrid[xHistory[i]][yHistory[i]])) {
                    pendingOps.add(new RedoUndoOpt(xHistory[i], yHistory[i], false, selectedChar));
                    stitchCell(xHistory[i], yHistory[i], false);
                }
            } else if (stitchedGrid[xHistory[i]][yHistory[i]]) {
                boolean isWrong = errorGrid[xHistory[i]][yHistory[i]];
                pendingOps.add(new RedoUndoOpt(xHistory[i], yHistory[i], true, isWrong ? wrongSymbolGrid[xHistory[i]][yHistory[i]] : symbolGrid[xHistory[i]][yHistory[i]]));
                unstitchCell(xHistory[i], yHistory[i], false);
                previewListener.erasePixel(xHistory[i], yHistory[i], false);
                eraseCell(xHistory[i], yHistory[i]);
                if (!isWrong) {
                    onPieceUnfinished(symbolGrid[xHistory[i]][yHistory[i]]);
                }
            }
        }

        // Completion is checked once per move, only for the selected color, and only in STITCH
        // mode.
        if (stitchMode == StitchMode.STITCH) {
            onPieceFinished(selectedChar);
        }

        // Each handled move becomes the anchor for the next direction and skip check.
        downX = x;
        downY = y;
        lastRow = row;
        lastCol = col;
        // One invalidate and one preview redraw cover all cells edited by this move.
        invalidate();
        previewListener.requestRedraw();
    }

    private void onPieceFinished(
            char pieceChar
    ) {
        // Fires each time this is called while the color has nothing left, including for cells
        // that were already complete.
        if (pieceMap.get(pieceChar).getRemainNum() == 0 && crossStitchListener != null) {
            crossStitchListener.onColorFinished(pieceChar);
        }

    }

    private void onPieceUnfinished(
            char pieceChar
    ) {
        if (pieceMap.get(pieceChar).getRemainNum() > 0 && crossStitchListener != null) {
            crossStitchListener.onColorUnfinished(pieceChar);
        }

    }

    /**
     * Checks the per-piece counters against remainCount and rebuilds both from the grids when they
     * differ. It then updates the listener's labels and asks for a save after large changes.
     */
    private void refreshCounts() {
        int totalRemain = 0;

        for (Character onePieceChar : pieceMap.keySet()) {
            totalRemain = pieceMap.get(onePieceChar).getRemainNum() + totalRemain;
        }

        // recount from the grids when the per-piece counters are out of sync
        if (remainCount != totalRemain) {
            // In a rebuild, a cell counts as remaining when it is unstitched or wrongly stitched,
            // and it is charged to its expected symbol. errorCount is not recounted.
            for (Character onePieceChar : pieceMap.keySet()) {
                pieceMap.get(onePieceChar).resetRemainNum();
            }

            remainCount = 0;

            for (int i = 0; i < patternRows; ++i) {
                for (int j = 0; j < patternColumns; ++j) {
                    if (!stitchedGrid[i][j] || errorGrid[i][j]) {
                        ++remainCount;
                        pieceMap.get(symbolGrid[i][j]).incrementRemainNum();
                    }
                }
            }
        }

        if (crossStitchListener != null) {
            // Mistakes take priority. With none, the remaining label shows only at 100 cells or
            // fewer.
            if (errorCount > 0) {
                crossStitchListener.showMistakes(errorCount);
            } else {
                if (remainCount <= 100) {
                    crossStitchListener.showRemain(remainCount);
                } else {
                    crossStitchListener.hideRemain();
                }

                crossStitchListener.hideMistakes();
            }
        }

        // Requests a save when remaining and error counts together moved by more than 100 since
        // the last one. For example, 80 fewer remaining and 25 more errors give 105, which
        // triggers a save and a full preview repaint.
        if (Math.abs(savedRemainCount - remainCount) + Math.abs(savedErrorCount - errorCount) > 100) {
            crossStitchListener.requestSave();
            previewListener.fillPixels(symbolGrid, stitchedGrid, errorGrid, wrongSymbolGrid, pieceMap);
            savedRemainCount = remainCount;
            savedErrorCount = errorCount;
        }

    }

    /**
     * The cell size comes from cellBitmap's width, matching the cellPx that buildCellBitmap used.
     */
    private void eraseCell(
            int row,
            int col
    ) {
        int cellPx = cellBitmap.getWidth() / patternColumns;
        cellCanvas.drawRect(col * cellPx, row * cellPx, col * cellPx + cellPx, cellPx + row * cellPx, cellPaint);
    }

    /**
     * Updates the preview pixel, the model and on-screen tile, and the overview tile, in that
     * order, with the current selection. It returns applyStitch's result; callers check
     * stitchedGrid first.
     */
    private boolean stitchCell(
            int row,
            int col,
            boolean forceRedraw
    ) {
        previewListener.paintPixel(row, col, pieceMap.get(selectedChar).getColor(), forceRedraw);
        boolean result = applyStitch(row, col, forceRedraw, selectedChar);
        redrawCell(row, col);
        return result;
    }

    /**
     * Paints the cell's tile into cellBitmap for the overview: the wrong symbol's tile for an
     * error cell, otherwise the expected one.
     */
    private void redrawCell(
            int row,
            int col
    ) {
        int cellWidth = cellBitmap.getWidth() / patternColumns;
        dstRect.set(col * cellWidth, row * cellWidth, col * cellWidth + cellWidth, cellWidth + row * cellWidth);
        if (errorGrid[row][col]) {
            cellCanvas.drawBitmap(pieceMap.get(wrongSymbolGrid[row][col]).getBitmap(), srcRect, dstRect, bitmapPaint);
        } else {
            cellCanvas.drawBitmap(pieceMap.get(symbolGrid[row][col]).getBitmap(), srcRect, dstRect, bitmapPaint);
        }

    }

    /**
     * The symbol parameter shadows the field, so undo, redo and gesture reverts can replay a
     * stored symbol instead of the current selection. Does nothing and returns false when the cell
     * is already stitched.
     */
    private boolean applyStitch(
            int row,
            int col,
            boolean forceRedraw,
            char selectedChar
    ) {
        if (stitchedGrid[row][col]) {
            return false;
        } else {
            stitchedGrid[row][col] = true;
            // A matching stitch lowers the remaining counts and appends the flat index. For
            // example, row 2, column 5 in a 40-column grid is stored as 85.
            if (symbolGrid[row][col] == selectedChar) {
                --remainCount;
                pieceMap.get(selectedChar).decrementRemainNum();
                if (stitchedIndices != null) {
                    stitchedIndices.add(patternColumns * row + col);
                }
            } else {
                // A wrong stitch leaves remainCount unchanged, because wrongly stitched cells
                // still count as remaining.
                ++errorCount;
                errorGrid[row][col] = true;
                wrongSymbolGrid[row][col] = selectedChar;
            }

            int x = offsetX + cellSize * col;
            int y = offsetY + cellSize * row;
            // Only cells inside the last drawn range are painted into canvasBitmap; others are
            // drawn when they next scroll into view.
            if (row >= visibleRowStart && row <= visibleRowEnd && col >= visibleColStart && col <= visibleColEnd) {
                drawCell(row, col, x, y, cellSize, textOffsetX, textOffsetY);
            }

            if (forceRedraw) {
                invalidate();
            }

            return true;
        }
    }

    /**
     * Reverses applyStitch. Clearing a wrong stitch lowers errorCount, and clearing a correct one
     * returns the cell to its piece's remaining count. Returns false when the cell was not
     * stitched.
     */
    private boolean unstitchCell(
            int row,
            int col,
            boolean forceRedraw
    ) {
        if (!stitchedGrid[row][col]) {
            return false;
        } else {
            if (errorGrid[row][col]) {
                errorGrid[row][col] = false;
                --errorCount;
            } else {
                ++remainCount;
                pieceMap.get(symbolGrid[row][col]).incrementRemainNum();
            }

            // wrongSymbolGrid keeps its old value; it is only read while errorGrid is set.
            stitchedGrid[row][col] = false;
            int x = offsetX + cellSize * col;
            int y = offsetY + cellSize * row;
            if (row >= visibleRowStart && row <= visibleRowEnd && col >= visibleColStart && col <= visibleColEnd) {
                drawCell(row, col, x, y, cellSize, textOffsetX, textOffsetY);
            }

            if (forceRedraw) {
                invalidate();
            }

            return true;
        }
    }

    @Override
    protected void onSizeChanged(
            int width,
            int height,
            int oldWidth,
            int oldHeight
    ) {
        // Margins are recomputed with the existing fitCellSize, which only onMeasure and the load
        // methods update.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        marginX = ((float) viewWidth - patternColumns * fitCellSize) / 2.0F;
        marginY = ((float) viewHeight - patternRows * fitCellSize) / 2.0F;
    }

    /**
     * Steps one level out. Going from 2 to 1 keeps the pattern point at the view centre fixed, and
     * going from 1 returns to the overview with a transition.
     */
    public void zoomOut() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        if (zoomLevel == 2) {
            zoomLevel = 1;
            cellSize = minCellSize;
            // For example, with a 100 px tile, 60 px level-1 cells, a 1080 px wide view and
            // offsetX −1000, the centre sits at cell 15.4, and the new offset is −1000 + 0.4 ×
            // 1540 = −384, which is 540 − 15.4 × 60.
            offsetX = (int) (offsetX - ((float) cellSize / blankWidth - 1.0F) * (getWidth() / 2 - offsetX));
            offsetY = (int) (offsetY - ((float) cellSize / blankWidth - 1.0F) * (getHeight() / 2 - offsetY));
            refreshView();
            crossStitchListener.onZoomLevelChanged(zoomLevel);
        } else if (zoomLevel == 1) {
            resetZoom();
        }

    }

    /**
     * Steps one level in: from the overview to level 1 with a transition, or from 1 to 2 keeping
     * the view centre fixed.
     */
    public void zoomIn() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        if (zoomLevel == 0) {
            zoomLevel = 1;
            cellSize = minCellSize;
            animating = true;
            // With both stored start bounds at 0, the view is centred on the overview's middle and
            // redrawn. Otherwise the frame last drawn into canvasBitmap at the stored offsets
            // animates back in without being redrawn.
            if (visibleRowStart == 0 && visibleColStart == 0) {
                // Maps the view centre through the overview fit, as the double-tap does, then
                // clamps.
                offsetX = (int) ((float) (canvasBitmap.getWidth() / 2) - cellSize / fitCellSize * (canvasBitmap.getWidth() / 2 - marginX));
                offsetY = (int) ((float) (canvasBitmap.getHeight() / 2) - cellSize / fitCellSize * (canvasBitmap.getHeight() / 2 - marginY));
                offsetX = Math.min(0, Math.max(offsetX, viewWidth - cellSize * patternColumns));
                offsetY = Math.min(0, Math.max(offsetY, viewHeight - cellSize * patternRows));
                refreshView();
            } else {
                crossStitchListener.onOverviewChanged(false);
                animateTransition(true);
                previewListener.highlightCell(visibleRowStart, visibleColStart, visibleRowEnd, visibleColEnd);
            }
        } else if (zoomLevel == 1) {
            zoomLevel = 2;
            cellSize = blankWidth;
            // The same centre-fixed scaling as zoomOut, with the ratio blankWidth / minCellSize.
            offsetX = (int) (offsetX - ((float) cellSize / minCellSize - 1.0F) * (getWidth() / 2 - offsetX));
            offsetY = (int) (offsetY - ((float) cellSize / minCellSize - 1.0F) * (getHeight() / 2 - offsetY));
            refreshView();
        }

        if (crossStitchListener != null) {
            crossStitchListener.onZoomLevelChanged(zoomLevel);
        }

    }

    /**
     * Level 0 renders the overview, hides the preview panel and animates out of the zoomed frame
     * if a transition is pending. Levels 1 and 2 reset cellSize from the level and redraw the
     * whole visible range.
     */
    private void refreshView() {
        if (zoomLevel == 0) {
            renderPreview();
            previewListener.hidePreview();
            crossStitchListener.onOverviewChanged(true);
            if (animating) {
                animateTransition(false);
            } else {
                invalidate();
            }
        } else {
            if (zoomLevel == 1) {
                cellSize = minCellSize;
            } else {
                cellSize = blankWidth;
            }

            applyViewport(false, offsetX, offsetY, cellSize);
            // CrossStitchListener is called here without a null check.
            crossStitchListener.onOverviewChanged(false);
        }

    }

    /**
     * Reuses previewBitmap when its height matches the frame; otherwise it allocates a new one.
     * The layers are the pattern (one pixel per cell, at alpha 60) stretched into fitRectF, the
     * stitched tiles scaled into the same rectangle, and the two guide lines.
     */
    private void renderPreview() {
        if (previewBitmap != null && previewBitmap.getHeight() == canvasBitmap.getHeight()) {
            previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            previewBitmap = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            previewCanvas = new Canvas(previewBitmap);
        }

        previewCanvas.drawBitmap(patternBitmap, patternRect, fitRectF, dimPaint);
        previewCanvas.drawBitmap(cellBitmap, new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight()), fitRectF, bitmapPaint);
        previewCanvas.drawPath(guidePath, strokePaint);
        previewCanvas.drawPath(guidePathAlt, strokePaint);
    }

    /**
     * Returns to the overview with a zoom-out transition from whichever zoomed level is showing.
     */
    public void resetZoom() {
        if (zoomLevel == 2) {
            // Zeroes the stored row bounds; zoomIn tests visibleRowStart together with
            // visibleColStart to decide whether to recentre.
            visibleRowEnd = 0;
            visibleRowStart = 0;
        }

        // The size of the level being left is set first, because the transition sizes the zoomed
        // frame's overview footprint from cellSize.
        cellSize = zoomLevel == 1 ? minCellSize : blankWidth;
        zoomLevel = 0;
        animating = true;
        refreshView();
        invalidate();
        if (crossStitchListener != null) {
            crossStitchListener.onZoomLevelChanged(zoomLevel);
        }

    }

    /**
     * Moves the highlight to the cells of the new symbol. On-screen unstitched cells are repainted
     * at zoom levels 1 and 2, while at level 0 only the grid is updated. Stitched cells matching
     * the symbol are flagged too, though drawCell only shows highlights on unstitched cells.
     */
    public void setSelectedChar(
            char selectedChar
    ) {
        this.selectedChar = selectedChar;

        for (int i = 0; i < patternRows; ++i) {
            for (int j = 0; j < patternColumns; ++j) {
                // Clears the old highlight from each unstitched cell and repaints it plain. A cell
                // that stays highlighted is repainted again just below.
                if (zoomLevel != 0 && highlightGrid[i][j] && !stitchedGrid[i][j]) {
                    highlightGrid[i][j] = false;
                    if (i >= visibleRowStart && i <= visibleRowEnd && j >= visibleColStart && j <= visibleColEnd) {
                        int x = offsetX + cellSize * j;
                        int y = offsetY + cellSize * i;
                        drawCell(i, j, x, y, cellSize, textOffsetX, textOffsetY);
                    }
                }

                if (symbolGrid[i][j] == selectedChar) {
                    highlightGrid[i][j] = true;
                    if (!stitchedGrid[i][j] && i >= visibleRowStart && i <= visibleRowEnd && j >= visibleColStart && j <= visibleColEnd && zoomLevel != 0) {
                        int x = offsetX + cellSize * j;
                        int y = offsetY + cellSize * i;
                        drawCell(i, j, x, y, cellSize, textOffsetX, textOffsetY);
                    }
                } else {
                    highlightGrid[i][j] = false;
                }
            }
        }

        invalidate();
    }

    public void setStitchMode(
            StitchMode stitchMode
    ) {
        this.stitchMode = stitchMode;
    }

    /**
     * Logs one debug line per event with the action name and each pointer's id and position. The
     * low byte is the action code, and for pointer down/up (codes 5 and 6) the bits from 8 upward
     * give the pointer index.
     */
    private void logTouchEvent(
            MotionEvent event
    ) {
        // The name table covers action codes 0 to 9.
        String[] names = new String[] {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & 255;
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == 5 || actionCode == 6) {
            sb.append("(pid ").append(action >> 8);
            sb.append(")");
        }

        sb.append("[");

        for (int i = 0; i < event.getPointerCount(); ++i) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount()) {
                sb.append(";");
            }
        }

        sb.append("]");
        Log.d(TAG, sb.toString());
    }

    /**
     * Re-applies the most recently undone step and moves it back to the undo stack's tail. Cut
     * records are unstitched again and stitch records are restitched with their stored symbols.
     * Returns whether more redo steps remain.
     */
    public boolean redo() {
        if (!redoStack.isEmpty()) {
            saved = false;
            Set<RedoUndoOpt> operations = redoStack.pop();
            undoStack.add(operations);

            for (RedoUndoOpt op : operations) {
                if (op.isRedo()) {
                    unstitchCell(op.getY(), op.getX(), false);
                    previewListener.erasePixel(op.getY(), op.getX(), false);
                    eraseCell(op.getY(), op.getX());
                    onPieceUnfinished(op.getCharValue());
                } else {
                    applyStitch(op.getY(), op.getX(), false, op.getCharValue());
                    previewListener.paintPixel(op.getY(), op.getX(), pieceMap.get(op.getCharValue()).getColor(), false);
                    redrawCell(op.getY(), op.getX());
                    onPieceFinished(op.getCharValue());
                }
            }

            refreshCounts();
            invalidate();
            previewListener.requestRedraw();
        }

        return !redoStack.isEmpty();
    }

    /**
     * Reverts the newest step from the undo stack's tail and pushes it onto the redo stack. Cut
     * records are stitched back and stitch records are unstitched. Returns whether more undo steps
     * remain.
     */
    public boolean undo() {
        if (!undoStack.isEmpty()) {
            saved = false;
            Set<RedoUndoOpt> operations = undoStack.removeLast();
            // The listener hears onRedoAvailable() only when the redo stack goes from empty to non-empty.
            if (redoStack.isEmpty() && crossStitchListener != null) {
                crossStitchListener.onRedoAvailable();
            }

            redoStack.push(operations);

            // Each record carries its own symbol, so restitching replays what was on the cell
            // rather than the current selection.
            for (RedoUndoOpt op : operations) {
                if (op.isRedo()) {
                    applyStitch(op.getY(), op.getX(), false, op.getCharValue());
                    previewListener.paintPixel(op.getY(), op.getX(), pieceMap.get(op.getCharValue()).getColor(), false);
                    redrawCell(op.getY(), op.getX());
                    onPieceFinished(op.getCharValue());
                } else {
                    unstitchCell(op.getY(), op.getX(), false);
                    previewListener.erasePixel(op.getY(), op.getX(), false);
                    eraseCell(op.getY(), op.getX());
                    onPieceUnfinished(op.getCharValue());
                }
            }

            refreshCounts();
            invalidate();
            previewListener.requestRedraw();
        }

        return !undoStack.isEmpty();
    }

    public void setProtectedMode(
            boolean protectedMode
    ) {
        this.protectedMode = protectedMode;
    }

    public int getErrorNum() {
        return errorCount;
    }

    public int getRemainNum() {
        return remainCount;
    }

    /**
     * Unstitches every wrong cell, leaving it blank and still remaining, then zeroes errorCount.
     * It also drops all undo steps; the redo stack is kept.
     */
    public void clearErrors() {
        for (int i = 0; i < patternRows; ++i) {
            for (int j = 0; j < patternColumns; ++j) {
                if (errorGrid[i][j]) {
                    unstitchCell(i, j, false);
                    previewListener.erasePixel(i, j, false);
                    eraseCell(i, j);
                }
            }
        }

        errorCount = 0;
        if (crossStitchListener != null) {
            crossStitchListener.hideMistakes();
        }

        undoStack.clear();
        invalidate();
        previewListener.requestRedraw();
    }

    /**
     * Scans rows top to bottom and columns left to right, and scrolls to the first cell that is
     * unstitched or wrongly stitched. When none is found, it zeroes the remaining counts and hides
     * the label.
     */
    public void focusNextUnfinished() {
        for (int i = 0; i < patternRows; ++i) {
            for (int j = 0; j < patternColumns; ++j) {
                if (!stitchedGrid[i][j] || errorGrid[i][j]) {
                    centerOnCell(i, j);
                    return;
                }
            }
        }

        remainCount = 0;
        savedRemainCount = 0;
        crossStitchListener.hideRemain();
    }

    /**
     * Scrolls to the first wrongly stitched cell in row-major order; with none, it zeroes the
     * error counts and hides the mistakes label.
     */
    public void focusNextError() {
        for (int i = 0; i < patternRows; ++i) {
            for (int j = 0; j < patternColumns; ++j) {
                if (errorGrid[i][j]) {
                    centerOnCell(i, j);
                    return;
                }
            }
        }

        errorCount = 0;
        savedErrorCount = 0;
        crossStitchListener.hideMistakes();
    }

    /**
     * Animates the offsets over 500 ms so the cell is centred, unless it lies within half a view
     * of an edge, in which case that grid edge is aligned with the view edge. For example, with 60
     * px cells, a 1080 px view and column 30 of 100, cellX is 1830, giving offsetX 540 − 1830 =
     * −1290.
     */
    private void centerOnCell(
        final int row,
        final int col
    ) {
        int cellX = cellSize * col + cellSize / 2;
        int cellY = cellSize * row + cellSize / 2;
        final int finalOffsetX;
        if (cellX < viewWidth / 2) {
            finalOffsetX = 0;
        } else if ((patternColumns - col) * cellSize - cellSize / 2 <= viewWidth / 2) {
            finalOffsetX = viewWidth - patternColumns * cellSize;
        } else {
            finalOffsetX = viewWidth / 2 - cellX;
        }

        final int finalOffsetY;
        if (cellY < viewHeight / 2) {
            finalOffsetY = 0;
        } else if ((patternRows - row) * cellSize - cellSize / 2 <= viewHeight / 2) {
            finalOffsetY = viewHeight - patternRows * cellSize;
        } else {
            finalOffsetY = viewHeight / 2 - cellY;
        }

        final int deltaOffsetX = finalOffsetX - offsetX;
        final int deltaOffsetY = finalOffsetY - offsetY;
        // Progress runs from 1 to 0, so the first frame starts at the current offset and the last
        // lands on the target; each frame does a full refreshView.
        ValueAnimator centerAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
        centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(
                    ValueAnimator animation
            ) {
                float progress = (Float) animation.getAnimatedValue();
                offsetX = finalOffsetX - (int) (deltaOffsetX * progress);
                offsetY = finalOffsetY - (int) (progress * deltaOffsetY);
                refreshView();
            }
        });
        centerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        centerAnimator.setDuration(500L);
        centerAnimator.start();
    }

    public char getSelectedChar() {
        return selectedChar;
    }

    /**
     * Reads one cell per pixel, so width gives columns and height gives rows, and resets the grids
     * and counts. Symbols 0, 1, 2… are assigned to colors in order of first appearance, row by
     * row. For example, a 2 × 2 bitmap red, blue / red, red gives symbols 0, 1 / 0, 0, piece
     * counts 3 and 1, and colorList [red, blue]. Returns null when there are more than 32 colors.
     */
    public List<Integer> loadPattern(
        Bitmap bitmapImage
    ) {
        this.patternRect = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
        this.patternRows = bitmapImage.getHeight();
        this.patternColumns = bitmapImage.getWidth();
        SparseArray<Character> colorMap = new SparseArray<>();
        List<Integer> colorList = new ArrayList<>();
        symbolGrid = new char[patternRows][patternColumns];
        stitchedGrid = new boolean[patternRows][patternColumns];
        highlightGrid = new boolean[patternRows][patternColumns];
        errorGrid = new boolean[patternRows][patternColumns];
        wrongSymbolGrid = new char[patternRows][patternColumns];
        // When the view is already measured, the layout is fitted here and the refresh is posted;
        // otherwise onMeasure does both.
        if (pieceMap == null) {
            pieceMap = new HashMap<>();
        } else {
            pieceMap.clear();
        }

        remainCount = patternRows * patternColumns;
        savedRemainCount = remainCount;
        errorCount = 0;
        savedErrorCount = 0;
        // Symbols are indices starting at 0, used as both pieceMap keys and SYMBOLS positions.
        char nextSymbol = 0;

        // each distinct pixel color becomes one symbol
        for (int row = 0; row < patternRows; ++row) {
            for (int col = 0; col < patternColumns; ++col) {
                int pixelColor = bitmapImage.getPixel(col, row);
                Character symbolChar = colorMap.get(pixelColor);
                if (symbolChar == null) {
                    symbolChar = nextSymbol;
                    colorList.add(pixelColor);
                    colorMap.put(pixelColor, nextSymbol);
                    // Each new piece starts with a count of 1 for the cell that introduced it, and
                    // later cells of that color increment it.
                    pieceMap.put(nextSymbol, new OnePiece(nextSymbol, pixelColor, BitmapTinter.tint(pieceTemplateBitmap, pixelColor), 1));
                    ++nextSymbol;
                } else {
                    pieceMap.get(symbolChar).incrementRemainNum();
                }

                symbolGrid[row][col] = symbolChar;
            }
        }

        previewListener.setBitmap(patternRows, patternColumns, bitmapImage);
        patternBitmap = bitmapImage;
        stitchedIndices = new ArrayList<>();
        // More than 32 colors exceed the SYMBOLS table, so only the null result is returned and
        // the layout step is skipped.
        if (pieceMap.size() > 32) {
            colorList = null;
        } else if (canvasBitmap != null) {
            float cellWidth = (float) viewWidth / (float) patternColumns;
            float cellHeight = (float) viewHeight / (float) patternRows;
            fitCellSize = cellWidth >= cellHeight ? cellHeight : cellWidth;
            marginX = ((float) viewWidth - (float) patternColumns * fitCellSize) / 2.0F;
            marginY = ((float) viewHeight - (float) patternRows * fitCellSize) / 2.0F;
            fitRectF = new RectF(marginX, marginY, marginX + fitCellSize * patternColumns, marginY + fitCellSize * patternRows);
            buildGuides();
            zoomLevel = 0;
            buildCellBitmap();
            messageHandler.sendEmptyMessage(1);
        }

        return colorList;
    }

    /**
     * Takes the grids, pieces, counts, zoom level, offsets, selection and stitch order from a
     * stored entity, then rebuilds the derived state in finishLoad.
     */
    public List<Integer> restoreState(
        CrossStitch2 stitch
    ) {
        symbolGrid = stitch.getPiecesMatrix();
        stitchedGrid = stitch.getFillsMatrix();
        errorGrid = stitch.getErrorsMatrix();
        wrongSymbolGrid = stitch.getErrorPiecesMatrix();
        patternRows = symbolGrid.length;
        patternColumns = symbolGrid[0].length;
        pieceMap = stitch.buildPieces(pieceTemplateBitmap);
        remainCount = stitch.getRemainNum();
        errorCount = stitch.getErrorNum();
        savedRemainCount = remainCount;
        savedErrorCount = errorCount;
        zoomLevel = stitch.getState();
        offsetX = stitch.getOffsetX();
        offsetY = stitch.getOffsetY();
        selectedChar = (char) stitch.getCharPos();
        stitchedIndices = stitch.getOrderList();
        return finishLoad();
    }

    /**
     * Indexed by symbol, with true when that color has nothing left to stitch. This reads keys 0
     * to size − 1, which is the numbering loadPattern assigns.
     */
    public boolean[] getFinished() {
        boolean[] finished = new boolean[pieceMap.size()];

        for (int i = 0; i < finished.length; ++i) {
            finished[i] = pieceMap.get((char) i).getRemainNum() <= 0;
        }

        return finished;
    }

    /**
     * Takes the grids, pieces, counts, zoom level, offsets and selection from a CrossStitch, then
     * rebuilds the derived state in finishLoad.
     */
    public List<Integer> loadStitch(
        CrossStitch stitch
    ) {
        symbolGrid = stitch.getPieces();
        stitchedGrid = stitch.getFills();
        errorGrid = stitch.getErrors();
        wrongSymbolGrid = stitch.getErrorPieces();
        patternRows = symbolGrid.length;
        patternColumns = symbolGrid[0].length;
        pieceMap = stitch.buildPieces(pieceTemplateBitmap);
        remainCount = stitch.getRemainNum();
        errorCount = stitch.getErrorNum();
        savedRemainCount = remainCount;
        savedErrorCount = errorCount;
        zoomLevel = stitch.getState();
        offsetX = stitch.getOffsetX();
        offsetY = stitch.getOffsetY();
        selectedChar = stitch.getCharPos();
        return finishLoad();
    }

    /**
     * Shared tail of both restore paths. It rebuilds the one-pixel-per-cell pattern bitmap from
     * piece colors, the color list by symbol index and the highlights for the restored selection.
     * Once measured, it fits the layout and posts the refresh. Finally it hands the full state to
     * the preview.
     */
    private List<Integer> finishLoad() {
        int[] pixels = new int[patternRows * patternColumns];

        for (int i = 0; i < patternRows; ++i) {
            for (int j = 0; j < patternColumns; ++j) {
                pixels[patternColumns * i + j] = pieceMap.get(symbolGrid[i][j]).getColor();
            }
        }

        patternBitmap = Bitmap.createBitmap(pixels, patternColumns, patternRows, Bitmap.Config.ARGB_8888);
        patternRect = new Rect(0, 0, patternBitmap.getWidth(), patternBitmap.getHeight());
        List<Integer> colorList = new ArrayList<>();

        for (int i = 0; i < pieceMap.size(); ++i) {
            colorList.add(i, pieceMap.get((char) i).getColor());
        }

        highlightGrid = new boolean[patternRows][patternColumns];

        for (int i = 0; i < patternRows; ++i) {
            for (int j = 0; j < patternColumns; ++j) {
                if (symbolGrid[i][j] == selectedChar) {
                    highlightGrid[i][j] = true;
                }
            }
        }

        if (canvasBitmap != null) {
            float cellWidth = (float) viewWidth / (float) patternColumns;
            float cellHeight = (float) viewHeight / (float) patternRows;
            fitCellSize = cellWidth >= cellHeight ? cellHeight : cellWidth;
            marginX = ((float) viewWidth - (float) patternColumns * fitCellSize) / 2.0F;
            marginY = ((float) viewHeight - (float) patternRows * fitCellSize) / 2.0F;
            fitRectF = new RectF(marginX, marginY, marginX + fitCellSize * patternColumns, marginY + fitCellSize * patternRows);
            buildGuides();
            buildCellBitmap();
            // A restored zoomed position is pulled back so the grid's right and bottom edges do
            // not leave a gap.
            if (zoomLevel != 0) {
                offsetX = Math.max(offsetX, viewWidth - cellSize * patternColumns);
                offsetY = Math.max(offsetY, viewHeight - cellSize * patternRows);
            }

            messageHandler.sendEmptyMessage(1);
        }

        previewListener.fillPixelsWithBitmap(symbolGrid, stitchedGrid, errorGrid, wrongSymbolGrid, pieceMap, patternBitmap);
        return colorList;
    }

    /**
     * If the vertical margin is larger, horizontal lines are drawn along the top and bottom of the
     * fitted pattern; otherwise vertical lines go along its left and right. Each line's ends
     * differ by 2 px.
     */
    private void buildGuides() {
        if (marginY > marginX) {
            guidePath = new Path();
            guidePath.moveTo(0.0F, marginY - 2.0F);
            guidePath.lineTo(viewWidth, marginY);
            guidePathAlt = new Path();
            guidePathAlt.moveTo(0.0F, (float) viewHeight - marginY);
            guidePathAlt.lineTo(viewWidth, (float) viewHeight - marginY - 2.0F);
        } else {
            guidePath = new Path();
            guidePath.moveTo(marginX - 2.0F, 0.0F);
            guidePath.lineTo(marginX, viewHeight);
            guidePathAlt = new Path();
            guidePathAlt.moveTo((float) viewWidth - marginX, 0.0F);
            guidePathAlt.lineTo((float) viewWidth - marginX - 2.0F, viewHeight);
        }
    }

    /**
     * The per-cell size is the smaller fitted size plus one, so renderPreview always scales the
     * image down into fitRectF. For example, a 1080 × 1600 view with 54 × 100 cells gives min(20,
     * 16) + 1 = 17 px and a 918 × 1700 bitmap. Only stitched cells are painted and the rest stay
     * transparent.
     */
    private void buildCellBitmap() {
        int cellPx = Math.min(viewWidth / patternColumns, viewHeight / patternRows) + 1;
        cellBitmap = Bitmap.createBitmap(patternColumns * cellPx, patternRows * cellPx, Bitmap.Config.ARGB_8888);
        cellCanvas = new Canvas(cellBitmap);
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cellPaint.setColor(Color.BLACK);
        RectF cellRectF = new RectF();

        int yPos = 0;

        for (int row = 0; row < patternRows; ++row) {
            int xPos = 0;

            for (int col = 0; col < patternColumns; ++col) {
                if (stitchedGrid[row][col]) {
                    cellRectF.set(xPos, yPos, xPos + cellPx, yPos + cellPx);
                    if (errorGrid[row][col]) {
                        OnePiece wrongPiece = pieceMap.get(wrongSymbolGrid[row][col]);
                        cellCanvas.drawBitmap(wrongPiece.getBitmap(), srcRect, cellRectF, bitmapPaint);
                    } else {
                        OnePiece correctPiece = pieceMap.get(symbolGrid[row][col]);
                        cellCanvas.drawBitmap(correctPiece.getBitmap(), srcRect, cellRectF, bitmapPaint);
                    }
                }

                xPos += cellPx;
            }

            yPos += cellPx;
        }

    }

    public boolean isOverview() {
        return zoomLevel == 0;
    }

    public void setSaved(
        boolean saved
    ) {
        this.saved = saved;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * Builds a new entity from the current grids and state; it reads the protected flags from
     * CrossStitchListener, which must be set.
     */
    public CrossStitch2 getData() {
        return new CrossStitch2(symbolGrid, stitchedGrid, errorGrid, wrongSymbolGrid, zoomLevel, offsetX, offsetY, remainCount, errorCount, selectedChar, crossStitchListener.getProtectedFlags(), stitchedIndices, pieceMap);
    }

    /**
     * Writes the current progress into an existing entity instead of creating one.
     */
    public void saveState(
        CrossStitch2 stitch
    ) {
        stitch.updateState(stitchedGrid, errorGrid, wrongSymbolGrid, zoomLevel, offsetX, offsetY, remainCount, errorCount, selectedChar, crossStitchListener.getProtectedFlags(), stitchedIndices, pieceMap);
    }

    /**
     * Renders stitched cells with their outline and tile, wrong cells with the wrong symbol's
     * tile, and leaves unstitched cells transparent. A finished pattern is sized so its longer
     * side has about 1200 px; for example, 100 rows give 1200/100 + 1 = 13 px cells.
     */
    public Bitmap getFillBitmap() {
        Bitmap composite;
        Canvas compCanvas;
        Rect cellRect;
        int cellPx;
        if (remainCount <= 0) {
            cellPx = 1200 / Math.max(patternColumns, patternRows) + 1;
            composite = Bitmap.createBitmap(patternColumns * cellPx, patternRows * cellPx, Bitmap.Config.ARGB_8888);
            compCanvas = new Canvas(composite);
            compCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            cellRect = new Rect();
        } else {
            // An unfinished pattern is sized from the view width instead; for example, 1080 px
            // over 54 columns gives 21 px cells.
            cellPx = viewWidth / patternColumns + 1;
            composite = Bitmap.createBitmap(patternColumns * cellPx, patternRows * cellPx, Bitmap.Config.ARGB_8888);
            compCanvas = new Canvas(composite);
            compCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            cellRect = new Rect();
        }

        int yPos = 0;

        for (int row = 0; row < patternRows; ++row) {
            int xPos = 0;

            for (int col = 0; col < patternColumns; ++col) {
                if (stitchedGrid[row][col]) {
                    cellRect.set(xPos, yPos, xPos + cellPx, yPos + cellPx);
                    compCanvas.drawBitmap(blankOutlineBitmap, srcRect, cellRect, bitmapPaint);
                    if (errorGrid[row][col]) {
                        compCanvas.drawBitmap(pieceMap.get(wrongSymbolGrid[row][col]).getBitmap(), srcRect, cellRect, bitmapPaint);
                    } else {
                        compCanvas.drawBitmap(pieceMap.get(symbolGrid[row][col]).getBitmap(), srcRect, cellRect, bitmapPaint);
                    }
                }

                xPos += cellPx;
            }

            yPos += cellPx;
        }

        return composite;
    }
}
