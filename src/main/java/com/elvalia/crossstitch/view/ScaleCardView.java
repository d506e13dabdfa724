/*
 * A card view which, while cm is true, renders each child into an offscreen layer the size of the
 * canvas and draws that layer shifted 62.5 pixels left and up. It then clears two fixed
 * rectangles, so only the top-left 250 by 250 pixel area stays visible. With cm false it draws
 * like a plain CardView. The layer bitmap is reused across children and frames while the canvas
 * size stays the same.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import androidx.cardview.widget.CardView;
import android.util.AttributeSet;
import android.view.View;

public class ScaleCardView extends CardView {

    private Canvas layerCanvas;
    private Bitmap layerBitmap;
    private Paint clearPaint;
    private RectF lrf, trf;
    /**
     * There is no setter here, and changing it does not itself request a redraw.
     */
    boolean cm = false;

    public ScaleCardView(Context context) {
        this(context,null);
    }

    public ScaleCardView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ScaleCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化
     */
    private void init() {

        //初始化画笔对象, 以及清空画笔的处理方式
        clearPaint = new Paint();
        clearPaint.setColor(Color.BLACK);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        //初始化右侧和底部两部分的矩形
        lrf = new RectF();
        trf = new RectF();
        //包含的是四个坐标, left top right bottom
        lrf.set(250, 0, 500, 500);
        trf.set(0, 250, 500, 500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears the card's own drawing in those rectangles; children are drawn after onDraw, so
        // drawChild clears them again.
        if (cm) {
            //依次挖空右侧部分和底部部分, 变成透明
            canvas.drawRect(lrf, clearPaint);
            canvas.drawRect(trf, clearPaint);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret;
        if (!cm) {
            ret = super.drawChild(canvas, child, drawingTime);
        } else {
            // A layer of matching size is cleared so the previous child's pixels do not show
            // through; a new size gets a new layer.
            if (layerBitmap != null && (layerBitmap.getWidth() == canvas.getWidth() && layerBitmap.getHeight() == canvas.getHeight())) {
                layerCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            } else {
                layerBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                layerCanvas = new Canvas(layerBitmap);
            }
            //先将内部的View绘制到图层上
            ret = super.drawChild(layerCanvas, child, drawingTime);
            //将图层向左上偏移后绘制到画布上
            canvas.drawBitmap(layerBitmap, -lrf.width() / 4, -trf.height() / 4, null);
            // Clearing after each child keeps the right and bottom areas transparent over what the
            // child just drew.
            canvas.drawRect(lrf, clearPaint);
            canvas.drawRect(trf, clearPaint);
        }
        return ret;
    }

}
