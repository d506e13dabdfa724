/*
 * Animates a picture being stitched. Each pixel of pixelBitmap becomes a square cell in an
 * offscreen buffer, filled with a pattern tile tinted in that pixel's color. A background thread
 * adds cells in the order of orderList while onDraw keeps copying the buffer, scaled to the view,
 * onto the screen. setPixelBitmap must come before measuring, because onMeasure sizes the buffer
 * from it; startAnimation needs orderList and a measured buffer and draws nothing without them.
 * Tinted tiles are cached per color.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.util.BitmapTinter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布界面的动画控件
 */
public class PublishAnimatorView extends View {

    private Rect srcRect, dstRect, tileRect;
    //orderList: 需要按顺序绘制的所有像素点的位置
    private List<Integer> orderList;
    //bitmapWidth: 缓冲图片的宽, bitmapHeight: 缓冲图片的高, scale: 每个像素放大的倍数
    private int bitmapWidth, bitmapHeight, pixelHeight, pixelWidth, scale;
    /**
     * Written by the drawing thread and read by onDraw on the UI thread; volatile makes the
     * thread's final false visible there.
     */
    private volatile boolean animating;
    //cellRect: 每一个单元格的位置
    private Rect cellRect;
    /**
     * Keyed by ARGB color; each entry is the pattern tinted in that color, so a color is tinted on
     * its first use.
     */
    private Map<Integer, Bitmap> tileCache;
    //buffer: 缓冲图片, bufferCanvas: 缓冲图片对应的画布
    private Bitmap buffer, pixelBitmap, patternBitmap;
    private Canvas bufferCanvas;

    public PublishAnimatorView(Context context) {
        this(context,null);
    }

    public PublishAnimatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishAnimatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        tileCache = new HashMap<Integer, Bitmap>();
        cellRect = new Rect();
        //读取pattern
        patternBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern2);
        //缩放pattern的bitmap
        int tileSize = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
        // The tile is resized to a 10dp square with filtering; drawCell stretches it again to
        // scale by scale.
        patternBitmap = Bitmap.createScaledBitmap(patternBitmap, tileSize, tileSize, true);
        //设置pattern的bitmap的矩形区域
        tileRect = new Rect();
        tileRect.set(0, 0, tileSize, tileSize);
    }

    //获得传递给pixelBitmap的Bitmap对象
    public void setPixelBitmap(Bitmap pixelBitmap) {
        this.pixelBitmap = pixelBitmap;
        // Neither remeasures nor resizes the buffer; the new size takes effect at the next
        // onMeasure.
        pixelHeight = pixelBitmap.getHeight();
        pixelWidth = pixelBitmap.getWidth();
    }

    //设置单元格的绘制顺序
    public void setOrderList(List<Integer> orderList) {
        this.orderList = orderList;
    }

    //当前的PublishAnimatorView控件的大小测量
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width > 0 && height > 0 && pixelBitmap != null) {

            //计算每个像素放大的倍数
            scale = Math.max(width / pixelBitmap.getWidth() + 1, height / pixelBitmap.getHeight() + 1);

            bitmapWidth = scale * pixelBitmap.getWidth();
            bitmapHeight = scale * pixelBitmap.getHeight();

            // The buffer is kept when its size is unchanged, so cells already drawn survive a
            // remeasure.
            if (buffer == null || buffer.getWidth() != bitmapWidth || buffer.getHeight() != bitmapHeight) {
                //绘制的bitmap的辅助画布
                buffer = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);

                //buffer的大小, 结合view的width和height
                srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
            }
            // The buffer always fills the view, also after a resize that keeps the buffer.
            dstRect = new Rect(0, 0, width, height);
        }
    }

    //重要的绘制
    @Override
    protected void onDraw(Canvas canvas) {
        //srcRect: 整个buffer, dstRect: 填满当前控件的目标矩形
        if (buffer != null) {
            canvas.drawBitmap(buffer, srcRect, dstRect, null);
            //动画进行中持续刷新
            if (animating) {
                // While the thread runs, each frame schedules the next so progress keeps showing;
                // the loop stops once animating is false.
                invalidate();
            }
        }
    }

    //开启线程, 不断的去绘制buffer
    public void startAnimation() {
        if (orderList != null) {
            animating = true;
            if (bufferCanvas != null) {
                //首先清空缓冲画布
                bufferCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                //请求重绘
                invalidate();
                //循环绘制子线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //按顺序绘制每一个单元格
                        for (int i = 0; i < orderList.size(); i++) {
                            int pos = (Integer) orderList.get(i);
                            // Positions are row-major in picture pixels: with pixelWidth 50, pos
                            // 123 is row 2, column 23.
                            drawCell(pos / pixelWidth, pos % pixelWidth);
                            // Pauses after cells 0, 10, 20 and so on, pacing the reveal.
                            if (i % 10 == 0) {
                                //每绘制10个单元格暂停1毫秒
                                SystemClock.sleep(1);
                            }
                        }
                        animating = false;
                        // A frame drawn just before the flag cleared may have missed the last cells.
                        postInvalidate();
                    }
                }).start();
            }
        }
    }

    //绘制位于row, column的每一个单元格对应的图案(配色)
    public void drawCell(int row, int column) {
        //获得位于row, column的每一个单元格对应的颜色
        int color = pixelBitmap.getPixel(column, row);

        Bitmap coloredPattern = tileCache.get(color);

        if(coloredPattern == null) {
            //Bitmap Tinter, 重新生成新颜色的Bitmap图案信息,每一个单元格的颜色模板
            coloredPattern = BitmapTinter.tint(patternBitmap, color);
            tileCache.put(color, coloredPattern);
        }

        //每一个单元格对应到Rect中的返回的位置
        int left = column * scale;
        int top = row * scale;
        // With scale 25, row 2 column 23 covers x 575 to 600 and y 50 to 75 in the buffer.
        cellRect.set(left, top,scale + left, scale + top);

        //在BufferCanvas中绘制图形
        bufferCanvas.drawBitmap(coloredPattern, tileRect, cellRect, null);
    }

}
