/*
 * Draws a small thumbnail of a stitch grid. Each cell is one bitmap pixel, stretched without
 * filtering into a centered square of previewSize pixels over a faint backdrop, and a red
 * rectangle marks the range of cells passed to highlightCell. setBitmap or fillPixelsWithBitmap
 * must run first: they create the bitmap and its canvas and compute the scale, offsets and source
 * and destination rectangles, and paintPixel, erasePixel and fillPixels then change that bitmap in
 * place. Updates post an empty message whose handler calls invalidate. highlightCell, hidePreview
 * and setEnabled also set the parent view's visibility and alpha, and firstFrame records whether
 * the preview has been shown since the last hide.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.bean.OnePiece;

import java.util.Map;

/**
 * 预览控件
 */
public class Preview extends View implements PreviewListener {

    /**
     * bitmap holds one ARGB pixel per grid cell and stays null until setBitmap or
     * fillPixelsWithBitmap runs; canvas draws into that same bitmap.
     */
    private Bitmap bitmap, backdrop;
    private Canvas canvas;
    private Paint pixelPaint, backdropPaint, borderPaint;
    private Rect srcRect;
    private RectF dstRect;
    /**
     * scale is preview pixels per cell, and offsetX and offsetY center the grid inside the square.
     * lastAlpha is the alpha last given to the parent; it starts at 0, so the first portrait
     * highlight always sets it.
     */
    private float scale, offsetX, offsetY, lastAlpha;
    private int previewSize;
    private RectF highlightRect;

    //标记是否是第一次显示, 用于确定自己的隐藏和显示状态
    private boolean firstFrame = true;

    /**
     * highlightCell fades the parent and hidePreview hides it only when this is true.
     */
    private boolean portrait;

    public Preview(Context context) {
        this(context,null);
    }

    public Preview(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public Preview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //通过Handler在主线程刷新
    private Handler handler = new PreviewHandler(this);

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the view,
     * so invalidate runs there whichever thread sends the message; the message content is ignored.
     */
    private class PreviewHandler extends Handler {

        Preview preview;

        public PreviewHandler(Preview preview) {
            this.preview = preview;
        }

        @Override
        public void handleMessage(Message msg) {
            preview.invalidate();
        }
    }

    private void init() {
        //从配置中获取当前Preview期望的大小
        previewSize = (int) this.getResources().getDimensionPixelSize(R.dimen.preview_size);

        //初始化画笔
        pixelPaint = new Paint();
        pixelPaint.setStyle(Paint.Style.FILL);
        pixelPaint.setStrokeJoin(Paint.Join.ROUND);
        pixelPaint.setStrokeCap(Paint.Cap.ROUND);
        //不对位图进行过滤
        pixelPaint.setFilterBitmap(false);

        backdropPaint = new Paint();
        backdropPaint.setStyle(Paint.Style.FILL);
        backdropPaint.setStrokeJoin(Paint.Join.ROUND);
        backdropPaint.setStrokeCap(Paint.Cap.ROUND);
        backdropPaint.setFilterBitmap(false);
        // 35 of 255 keeps the backdrop faint so stitched colors stand out over it.
        backdropPaint.setAlpha(35);

        srcRect = new Rect();
        dstRect = new RectF();

        borderPaint = new Paint();
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(this.getResources().getDimension(R.dimen.dimen_2dp));
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);

        //高亮矩形
        highlightRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first setBitmap or fillPixelsWithBitmap there is nothing to draw. The
        // backdrop uses the same srcRect, so only its top-left width-by-height pixels are
        // stretched under the grid.
        if (bitmap != null) {

            canvas.drawBitmap(backdrop, srcRect, dstRect, backdropPaint);
            //fillPixels得到的点阵的图生成图片之后, 在这里绘制到屏幕上
            canvas.drawBitmap(bitmap, srcRect, dstRect, pixelPaint);

            //绘制高亮框
            canvas.drawRect(highlightRect, borderPaint);
        }
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    @Override
    public void requestRedraw() {
        //通知刷新
        handler.sendEmptyMessage(0);
    }

    /**
     * 显示用户视图区域的Preview(highlightRect), 并设置透明度
     */
    @Override
    public void highlightCell(int top, int left, int bottom, int right) {

        // Calls are ignored until a bitmap exists. The first call after construction or after
        // hidePreview shows the parent, but only while the view is enabled.
        if(bitmap != null) {
            View parent = (View) getParent();
            if(firstFrame) {
                firstFrame = false;
                if(isEnabled()) {
                    //显示预览Preview
                    parent.setVisibility(VISIBLE);
                }
            }

            //计算距右下角的单元格数
            int diagonal = bitmap.getWidth() + bitmap.getHeight() - bottom - right - 2;

            // diagonal sums how far the highlight's bottom and right edges are from the last row
            // and column. For a bitmap 50 wide and 40 high with bottom 38 and right 48, it is 50 +
            // 40 - 38 - 48 - 2 = 2.
            float alpha = 1.0f;
            //不超过10个单元格的状态, 降低透明度
            if(diagonal <= 10) {
                // Near the bottom-right corner the parent fades: diagonal 0 gives 0.3, 2 gives
                // 0.44, 10 gives 1.0, and anything further stays fully opaque.
                alpha = 0.3f + diagonal * 0.07f;
            }

            // Comparing with lastAlpha avoids setting the same alpha on every highlight.
            if(alpha != lastAlpha && portrait) {
                //设置预览Preview的透明度
                parent.setAlpha(alpha);
                lastAlpha = alpha;
            }
            //表格中的一个单元格映射到图片中, 需要计算的位置
            highlightRect.set(
                    offsetX + left * scale,
                    offsetY + top * scale,
                    offsetX + (right + 1 ) * scale,
                    offsetY + (bottom + 1) * scale);

            // highlightRect runs from the left edge of cell left to the right edge of cell right.
            // With scale 4 and offsetX 20, left 2 and right 5 give x from 28 to 44.
            handler.sendEmptyMessage(0);
        }

    }

    /**
     * 绘制图片中的点
     * @param row 单元格行, 数据源为y轴，横向
     * @param column 单元格列, 数据源为x轴，纵向
     * @param color 颜色
     * @param cache 是否立即刷新
     */
    @Override
    public void paintPixel(int row, int column, int color, boolean cache) {

        // If setPixel throws, the same pixel is drawn instead through the canvas bound to the
        // bitmap; with the default stroke width of 0, drawPoint fills a single pixel.
        try {
            bitmap.setPixel(column, row, color);
        } catch (Exception e) {
            //改为通过画布绘制
            pixelPaint.setColor(color);
            canvas.drawPoint(column, row, pixelPaint);
        }

        // With false, no redraw is posted, so a caller can change many cells and then call
        // requestRedraw once.
        if (cache) {
            //发送绘制信息给Handler显示给用户
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 设置位图
     * @param gridHeight 单元格多少行
     * @param gridWidth 单元格多少列
     * @param backdrop 背景图片
     */
    @Override
    public void setBitmap(int gridHeight, int gridWidth, Bitmap backdrop) {

        this.backdrop = backdrop;

        // Cells stay square and the longer side fills the square. With previewSize 200 and 50 rows
        // by 40 columns, scale is 4, offsetX is 20, offsetY is 0 and dstRect becomes (20, 0, 180,
        // 200).
        scale = previewSize / (float) Math.max(gridHeight, gridWidth);
        offsetX = (previewSize - gridWidth * scale) / 2;
        offsetY = (previewSize - gridHeight * scale) / 2;

        // A new bitmap starts fully transparent, so all earlier painting is dropped and every cell
        // is blank until painted.
        bitmap = Bitmap.createBitmap(gridWidth, gridHeight, Bitmap.Config.ARGB_8888);
        //通过bitmap对象获取canvas画布
        canvas = new Canvas(bitmap);

        srcRect.set(0, 0, gridWidth, gridHeight);
        dstRect.set(offsetX, offsetY, previewSize - offsetX, previewSize - offsetY);

        handler.sendEmptyMessage(0);
    }

    @Override
    public void erasePixel(int row, int column, boolean cache) {
        try {
            //直接在Bitmap上进行操作
            bitmap.setPixel(column, row, 0);
        } catch (Exception e) {
            // CLEAR makes the point transparent instead of colored. It is reset right after,
            // because leaving it on pixelPaint would make the paintPixel fallback erase instead of
            // paint.
            pixelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            //canvas操作
            canvas.drawPoint(column, row, pixelPaint);
            //及时清空Xfermode
            pixelPaint.setXfermode(null);
        }

        if (cache) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void hidePreview() {
        // Resetting firstFrame lets the next highlightCell show the parent again; the parent is
        // hidden here only while enabled and in portrait.
        firstFrame = true;
        if (isEnabled() && portrait) {
            View parent = (View) getParent();
            parent.setVisibility(INVISIBLE);
        }
    }

    /**
     * 自定义setEnabled的处理逻辑
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Disabling hides the parent in any orientation, unlike hidePreview.
        super.setEnabled(enabled);
        View parent = (View) getParent();
        //只有enabled，并且不是第一次显示的时候, 设置为显示状态
        parent.setVisibility(enabled && !firstFrame ? VISIBLE : INVISIBLE);
    }

    /**
     * 根据当前表格的设置, 将用户选择的DMC颜色绘制到图片框
     */
    @Override
    public void fillPixelsWithBitmap(char[][] grid, boolean [][] stitchedGrid, boolean [][] errorGrid, char[][] wrongSymbolGrid, Map<Character, OnePiece> map, Bitmap backdrop) {

        // Rebuilds the bitmap from the grid arrays and computes the same layout as setBitmap. All
        // arrays must be rectangular and the same size as grid.
        this.backdrop = backdrop;

        //二维数组的行数
        int height = grid.length;
        //二维数组的第一个子数组的长度
        int width = grid[0].length;

        scale = previewSize / (float) Math.max(height, width);
        offsetX = (previewSize - width * scale) / 2;
        offsetY = (previewSize - height * scale) / 2;

        //用来存储所有的点
        int[] pixels = new int[width * height];

        //将每个真实表格方格对应的缝制表格的颜色渲染对应的处理
        for (int a = 0; a < height; a++) {
            for (int b = 0; b < width; b++) {
                // A stitched cell takes the color of the symbol actually stitched when it is
                // marked wrong, else that of the expected symbol. map must contain each such
                // symbol, or get returns null and getColor throws. Unstitched cells stay 0, which
                // is transparent. The index is row-major: with width 40, row 2, column 3 is entry
                // 83.
                if (stitchedGrid[a][b]) {
                    if (errorGrid[a][b]) {
                        pixels[a * width + b] = map.get(wrongSymbolGrid[a][b]).getColor();
                    } else {
                        pixels[a * width + b] = map.get(grid[a][b]).getColor();
                    }
                }
                //else 空白状态
            }
        }

        //生成ARGB_8888位图
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //然后将带有颜色的点填满用户选择的,对应的颜色, 生成完整的图片源
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        canvas = new Canvas(bitmap);

        srcRect.set(0, 0, width, height);
        dstRect.set(offsetX, offsetY, previewSize - offsetX, previewSize - offsetY);

        //生成完图片之后, 通过handler通知主线程进行重新绘制
        handler.sendEmptyMessage(0);
    }

    /**
     * 根据color生成对应的bitmap位图, 填充用户选择的DMC颜色的的bitmap显示框
     */
    @Override
    public void fillPixels(char[][] grid, boolean [][] stitchedGrid, boolean [][] errorGrid, char[][] wrongSymbolGrid, Map<Character, OnePiece> map) {
        // Refills the existing bitmap without recreating it or recomputing scale or highlightRect.
        // It needs an earlier setBitmap or fillPixelsWithBitmap with the same grid size.
        int height = grid.length;
        int width = grid[0].length;
        int[] pixels = new int[width * height];
        //将位于[x，y]坐标上的点填充对应的颜色信息
        for (int a = 0; a < height; a++) {
            for (int b = 0; b < width; b++) {
                if (stitchedGrid[a][b]) {
                    if (errorGrid[a][b]) {
                        pixels[a * width + b] = map.get(wrongSymbolGrid[a][b]).getColor();
                    } else {
                        pixels[a * width + b] = map.get(grid[a][b]).getColor();
                    }
                }
                //else 空白画板
            }
        }

        // Every entry of pixels is written, so cells no longer stitched are cleared back to
        // transparent.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        handler.sendEmptyMessage(0);
    }

}
