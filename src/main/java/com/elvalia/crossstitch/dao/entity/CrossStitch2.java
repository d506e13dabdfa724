package com.elvalia.crossstitch.dao.entity;

import android.graphics.Bitmap;

import com.elvalia.crossstitch.bean.OnePiece;
import com.elvalia.crossstitch.util.BitmapTinter;
import com.elvalia.crossstitch.util.ByteArrays;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved state of one cross-stitch. Every grid is a flat byte array, so height and width are needed
 * to rebuild the matrices.
 */
public class CrossStitch2 {
    private Long id;

    private int height;
    private int width;

    /**
     * 十字绣主要颜色的总数
     */
    private int pieceCount;
    /**
     * 图案点阵
     */
    private byte[] pattern;
    /**
     * 完成情况网格
     */
    private byte[] doneGrid;
    /**
     * 标记情况网格
     */
    private byte[] markedGrid;
    /**
     * 图案情况网格
     */
    private byte[] symbolGrid;
    /**
     * 当前行坐标
     */
    private int currentRow;
    /**
     * 当前列坐标
     */
    private int currentColumn;
    /**
     * 完成针数
     */
    private int stitchedCount;
    /**
     * 剩余针数
     */
    private int remaining;
    /**
     * 缩放等级
     */
    private int zoom;
    /**
     * 当前选择的颜色
     */
    private int activeSymbol;

    /**
     * 一些开关
     */
    private byte[] activeFlags;

    /**
     * 十字绣图案
     */
    private byte[] pieceSymbols;

    /**
     * 颜色值
     */
    private byte[] pieceColors;

    /**
     * 剩余针数
     */
    private byte[] pieceCounts;

    /**
     * 完成进度
     */
    private int progress;


    private byte[] selectedIds;

    public CrossStitch2(Long id, int height, int width, int pieceCount, byte[] pattern, byte[] doneGrid, byte[] markedGrid, byte[] symbolGrid, int currentRow, int currentColumn, int stitchedCount, int remaining, int zoom, int activeSymbol, byte[] activeFlags, byte[] pieceSymbols, byte[] pieceColors, byte[] pieceCounts, int progress, byte[] selectedIds) {
        this.id = id;
        this.height = height;
        this.width = width;
        this.pieceCount = pieceCount;
        this.pattern = pattern;
        this.doneGrid = doneGrid;
        this.markedGrid = markedGrid;
        this.symbolGrid = symbolGrid;
        this.currentRow = currentRow;
        this.currentColumn = currentColumn;
        this.stitchedCount = stitchedCount;
        this.remaining = remaining;
        this.zoom = zoom;
        this.activeSymbol = activeSymbol;
        this.activeFlags = activeFlags;
        this.pieceSymbols = pieceSymbols;
        this.pieceColors = pieceColors;
        this.pieceCounts = pieceCounts;
        this.progress = progress;
        this.selectedIds = selectedIds;
    }

    /**
     * Preconditions: the pattern has at least one row. All grids share its height × width. The
     * pieceDefects keys are exactly the chars 0 to size-1, because each key is used as an array
     * index. With 3 pieces the keys must be (char)0, (char)1 and (char)2; a key of 3 throws
     * ArrayIndexOutOfBoundsException. id stays null and progress stays 0.
     */
    public CrossStitch2(char[][] pattern, boolean[][] doneGrid, boolean[][] markedGrid,
                        char[][] symbolGrid, int currentRow, int currentColumn, int stitchedCount,
                        int remaining, int zoom, char activeSymbol, boolean[] activeFlags,
                        List<Integer> selectedIds, Map<Character, OnePiece> pieceDefects) {
        this.pattern = ByteArrays.charMatrixToBytes(pattern);
        this.doneGrid = ByteArrays.booleanMatrixToBytes(doneGrid);
        this.markedGrid = ByteArrays.booleanMatrixToBytes(markedGrid);
        this.symbolGrid = ByteArrays.charMatrixToBytes(symbolGrid);
        this.currentRow = currentRow;
        this.currentColumn = currentColumn;
        this.stitchedCount = stitchedCount;
        this.remaining = remaining;
        this.zoom = zoom;
        // The char is widened to its int code.
        this.activeSymbol = activeSymbol;
        this.activeFlags = ByteArrays.booleanArrayToBytes(activeFlags);
        this.height = pattern.length;
        this.width = pattern[0].length;
        // The map size fixes the length of the symbol, color and count arrays, and how many active
        // flags are read back.
        this.pieceCount = pieceDefects.size();
        // 键的顺序不一定有序，所有数据存储索引是符号对应的char
        char[] symbols = new char[pieceCount];
        int[] colors = new int[pieceCount];
        int[] counts = new int[pieceCount];
        // Map order doesn't matter, since each entry lands at the index equal to its key.
        for (Character key : pieceDefects.keySet()) {
            OnePiece defect = pieceDefects.get(key);
            symbols[key] = defect.getChar();
            colors[key] = defect.getColor();
            counts[key] = defect.getRemainNum();
        }
        this.pieceSymbols = ByteArrays.charArrayToBytes(symbols);
        this.pieceColors = ByteArrays.intArrayToBytes(colors);
        this.pieceCounts = ByteArrays.intArrayToBytes(counts);
        this.selectedIds = ByteArrays.integerListToBytes(selectedIds);
    }

    /**
     * Pattern, height, width, pieceCount, symbols and colors keep their constructor values. Keys
     * must stay below the original pieceCount, or indexing throws.
     */
    public void updateState(boolean[][] doneGrid, boolean[][] markedGrid,
                        char[][] symbolGrid, int currentRow, int currentColumn, int stitchedCount,
                        int remaining, int zoom, char activeSymbol, boolean[] activeFlags,
                        List<Integer> selectedIds, Map<Character, OnePiece> pieceDefects) {
        this.doneGrid = ByteArrays.booleanMatrixToBytes(doneGrid);
        this.markedGrid = ByteArrays.booleanMatrixToBytes(markedGrid);
        this.symbolGrid = ByteArrays.charMatrixToBytes(symbolGrid);
        this.currentRow = currentRow;
        this.currentColumn = currentColumn;
        this.stitchedCount = stitchedCount;
        this.remaining = remaining;
        this.zoom = zoom;
        this.activeSymbol = activeSymbol;
        this.activeFlags = ByteArrays.booleanArrayToBytes(activeFlags);
        // 颜色符号和颜色值不变，只更新每种颜色的剩余针数
        int[] counts = new int[this.pieceCount];
        for (Character key : pieceDefects.keySet()) {
            counts[key] = pieceDefects.get(key).getRemainNum();
        }
        this.pieceCounts = ByteArrays.intArrayToBytes(counts);
        this.selectedIds = ByteArrays.integerListToBytes(selectedIds);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public byte[] getPattern() {
        return pattern;
    }

    public byte[] getDoneGrid() {
        return doneGrid;
    }

    public byte[] getMarkedGrid() {
        return markedGrid;
    }

    public byte[] getSymbolGrid() {
        return symbolGrid;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public int getStitchedCount() {
        return stitchedCount;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getZoom() {
        return zoom;
    }

    public int getActiveSymbol() {
        return activeSymbol;
    }

    public byte[] getActiveFlags() {
        return activeFlags;
    }

    public byte[] getPieceSymbols() {
        return pieceSymbols;
    }

    public byte[] getPieceColors() {
        return pieceColors;
    }

    public byte[] getPieceCounts() {
        return pieceCounts;
    }

    public int getProgress() {
        return progress;
    }

    public byte[] getSelectedIds() {
        return selectedIds;
    }

    /**
     * Uses the stored height and width. The bytes must hold exactly height × width cells, in the
     * order they were written.
     */
    public char[][] getPatternGrid() {
        return ByteArrays.toCharMatrix(pattern, height, width);
    }

    public boolean[][] getDoneGridMatrix() {
        return ByteArrays.toBooleanMatrix(doneGrid, height, width);
    }

    public boolean[][] getMarkedGridMatrix() {
        return ByteArrays.toBooleanMatrix(markedGrid, height, width);
    }

    public char[][] getSymbolGridMatrix() {
        return ByteArrays.toCharMatrix(symbolGrid, height, width);
    }

    /**
     * Reads back pieceCount flags, one per color.
     */
    public boolean[] getActiveFlagList() {
        return ByteArrays.bytesToBooleanArray(activeFlags, pieceCount);
    }

    public List<Integer> getSelectedIdList() {
        return ByteArrays.bytesToIntegerList(selectedIds);
    }

    /**
     * Inverse of the constructor: index i becomes key (char)i. BitmapTinter is called once per
     * color, so 5 colors give 5 tinted bitmaps from result.
     */
    public Map<Character, OnePiece> buildPieceMap(Bitmap result) {
        Map<Character, OnePiece> defects = new HashMap<>(pieceCount);
        char[] symbols = ByteArrays.toCharArray(pieceSymbols);
        int[] colors = ByteArrays.bytesToIntArray(pieceColors);
        int[] counts = ByteArrays.bytesToIntArray(pieceCounts);
        for (int i = 0; i < pieceCount; i++) {
            defects.put((char)i, new OnePiece(symbols[i], colors[i],
                    BitmapTinter.tint(result, colors[i]), counts[i]));
        }
        return defects;
    }
}
