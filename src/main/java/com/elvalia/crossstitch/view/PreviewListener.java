/*
 * Calls through which grid-editing code drives a preview thumbnail: building its bitmap, painting
 * or clearing single cells, refilling all cells from the grid arrays, moving the highlight, hiding
 * it and requesting a redraw. The boolean on single-cell calls chooses whether to redraw at once.
 */
package com.elvalia.crossstitch.view;

import android.graphics.Bitmap;

import com.elvalia.crossstitch.bean.OnePiece;

import java.util.Map;

public interface PreviewListener {

    //通知重新绘制
    public void requestRedraw();

    //高亮显示
    public void highlightCell(int top, int left, int bottom, int right);

    //绘制像素
    public void paintPixel(int row, int column, int color, boolean cache);

    //清除像素
    public void erasePixel(int row, int column, boolean cache);

    //通过颜色填充像素
    public void fillPixels(char[][] grid, boolean [][] stitchedGrid, boolean [][] errorGrid, char[][] wrongSymbolGrid, Map<Character, OnePiece> map);

    //通过颜色填充像素并设置背景图
    public void fillPixelsWithBitmap(char[][] grid, boolean [][] stitchedGrid, boolean [][] errorGrid, char[][] wrongSymbolGrid, Map<Character, OnePiece> map, Bitmap backdrop);

    //隐藏预览状态
    public void hidePreview();

    //设置位图
    public void setBitmap(int height, int width, Bitmap backdrop);
}
