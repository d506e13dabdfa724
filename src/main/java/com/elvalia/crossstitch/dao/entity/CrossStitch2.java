/*
 * Packs a cross-stitch's runtime state into byte arrays for storage and unpacks it again. The
 * array constructor flattens the char and boolean grids, the per-color lists and the order list
 * through ByteArrays, and it records the color count. updateState later rewrites only the parts
 * that change while stitching. buildPieces turns the per-color arrays back into a map keyed by
 * color index and tints one bitmap per color.
 */
package com.elvalia.crossstitch.dao.entity;

import android.graphics.Bitmap;

import com.elvalia.crossstitch.bean.OnePiece;
import com.elvalia.crossstitch.util.BitmapTinter;
import com.elvalia.crossstitch.util.ByteArrays;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved state of one cross-stitch. Every grid is a flat byte array, so rows and columns are needed
 * to rebuild the matrices.
 */
public class CrossStitch2 {
    private Long id;

    /**
     * Set from pieces.length and pieces[0].length in the array constructor and never changed
     * afterwards, since no setter exists.
     */
    private int rows;
    private int columns;

    /**
     * 十字绣主要颜色的总数
     */
    private int colorNum;
    /**
     * 图案点阵
     */
    private byte[] pieces;
    /**
     * 完成情况网格
     */
    private byte[] fills;
    /**
     * 标记情况网格
     */
    private byte[] errors;
    /**
     * The symbol stitched in each wrong cell
     */
    private byte[] errorPieces;
    /**
     * Zoom state, 0 for the whole pattern
     */
    private int state;
    /**
     * Board offset
     */
    private int offsetX;
    private int offsetY;
    /**
     * 剩余针数
     */
    private int remainNum;
    /**
     * Wrong stitches
     */
    private int errorNum;
    /**
     * 当前选择的颜色
     */
    private int charPos;

    /**
     * 一些开关
     */
    private byte[] protectes;

    /**
     * 十字绣图案
     */
    private byte[] chars;

    /**
     * 颜色值
     */
    private byte[] colors;

    /**
     * 剩余针数
     */
    private byte[] colorRemains;

    /**
     * The array constructor never assigns it and no setter exists, so only the full byte
     * constructor gives it a value other than 0.
     */
    private int scaleCtrlpanel;


    /**
     * Written from a List<Integer> and read back by getOrderList, without reference to rows,
     * columns or colorNum.
     */
    private byte[] order;

    /**
     * Rebuilds an entity straight from stored columns by keeping the given array references. The
     * byte lengths must already match rows, columns and colorNum for the getters to work.
     */
    public CrossStitch2(Long id, int rows, int columns, int colorNum, byte[] pieces, byte[] fills, byte[] errors, byte[] errorPieces, int state, int offsetX, int offsetY, int remainNum, int errorNum, int charPos, byte[] protectes, byte[] chars, byte[] colors, byte[] colorRemains, int scaleCtrlpanel, byte[] order) {
        this.id = id;
        this.rows = rows;
        this.columns = columns;
        this.colorNum = colorNum;
        this.pieces = pieces;
        this.fills = fills;
        this.errors = errors;
        this.errorPieces = errorPieces;
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.remainNum = remainNum;
        this.errorNum = errorNum;
        this.charPos = charPos;
        this.protectes = protectes;
        this.chars = chars;
        this.colors = colors;
        this.colorRemains = colorRemains;
        this.scaleCtrlpanel = scaleCtrlpanel;
        this.order = order;
    }

    /**
     * Preconditions: the pattern has at least one row. All grids share its rows × columns. The
     * pieceMap keys are exactly the chars 0 to size-1, because each key is used as an array
     * index. With 3 pieces the keys must be (char)0, (char)1 and (char)2; a key of 3 throws
     * ArrayIndexOutOfBoundsException. id stays null and scaleCtrlpanel stays 0.
     */
    public CrossStitch2(char[][] pieces, boolean[][] fills, boolean[][] errors,
                        char[][] errorPieces, int state, int offsetX, int offsetY,
                        int remainNum, int errorNum, char charPos, boolean[] protectes,
                        List<Integer> order, Map<Character, OnePiece> pieceMap) {
        this.pieces = ByteArrays.charMatrixToBytes(pieces);
        this.fills = ByteArrays.booleanMatrixToBytes(fills);
        this.errors = ByteArrays.booleanMatrixToBytes(errors);
        this.errorPieces = ByteArrays.charMatrixToBytes(errorPieces);
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.remainNum = remainNum;
        this.errorNum = errorNum;
        // charPos is widened from char to int, so a selected color index of (char)2 is stored as
        // 2.
        this.charPos = charPos;
        this.protectes = ByteArrays.booleanArrayToBytes(protectes);
        // columns comes from the first row alone: a grid of 4 rows by 6 columns stores rows = 4
        // and columns = 6 and assumes every row is 6 wide.
        this.rows = pieces.length;
        this.columns = pieces[0].length;
        this.colorNum = pieceMap.size();
        // 键的顺序不一定有序，所有数据存储索引是符号对应的char
        char[] symbols = new char[colorNum];
        int[] colors = new int[colorNum];
        int[] counts = new int[colorNum];
        // Each Character key unboxes to a char and widens to an int index, so key (char)1 fills
        // slot 1 of all three arrays whatever the map's iteration order.
        for (Character key : pieceMap.keySet()) {
            OnePiece piece = pieceMap.get(key);
            symbols[key] = piece.getChar();
            colors[key] = piece.getColor();
            counts[key] = piece.getRemainNum();
        }
        // symbols holds each color's symbol char, colors its int color value and counts its
        // remaining stitches, each indexed by color.
        this.chars = ByteArrays.charArrayToBytes(symbols);
        this.colors = ByteArrays.intArrayToBytes(colors);
        this.colorRemains = ByteArrays.intArrayToBytes(counts);
        this.order = ByteArrays.integerListToBytes(order);
    }

    /**
     * Pieces, rows, columns, colorNum, chars and colors keep their constructor values. Keys
     * must stay below the original colorNum, or indexing throws.
     */
    public void updateState(boolean[][] fills, boolean[][] errors,
                        char[][] errorPieces, int state, int offsetX, int offsetY,
                        int remainNum, int errorNum, char charPos, boolean[] protectes,
                        List<Integer> order, Map<Character, OnePiece> pieceMap) {
        // Rewrites the progress grids and counters but keeps rows and columns from construction,
        // so the new grids must have the same dimensions or the matrix getters misread them.
        this.fills = ByteArrays.booleanMatrixToBytes(fills);
        this.errors = ByteArrays.booleanMatrixToBytes(errors);
        this.errorPieces = ByteArrays.charMatrixToBytes(errorPieces);
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.remainNum = remainNum;
        this.errorNum = errorNum;
        this.charPos = charPos;
        this.protectes = ByteArrays.booleanArrayToBytes(protectes);
        // 颜色符号和颜色值不变，只更新每种颜色的剩余针数
        int[] counts = new int[this.colorNum];
        for (Character key : pieceMap.keySet()) {
            counts[key] = pieceMap.get(key).getRemainNum();
        }
        this.colorRemains = ByteArrays.intArrayToBytes(counts);
        this.order = ByteArrays.integerListToBytes(order);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getColorNum() {
        return colorNum;
    }

    public byte[] getPieces() {
        return pieces;
    }

    public byte[] getFills() {
        return fills;
    }

    public byte[] getErrors() {
        return errors;
    }

    public byte[] getErrorPieces() {
        return errorPieces;
    }

    public int getState() {
        return state;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getRemainNum() {
        return remainNum;
    }

    public int getErrorNum() {
        return errorNum;
    }

    public int getCharPos() {
        return charPos;
    }

    public byte[] getProtectes() {
        return protectes;
    }

    public byte[] getChars() {
        return chars;
    }

    public byte[] getColors() {
        return colors;
    }

    public byte[] getColorRemains() {
        return colorRemains;
    }

    public int getScaleCtrlpanel() {
        return scaleCtrlpanel;
    }

    public byte[] getOrder() {
        return order;
    }

    /**
     * Uses the stored rows and columns. The bytes must hold exactly rows × columns cells, in the
     * order they were written.
     */
    public char[][] getPiecesMatrix() {
        return ByteArrays.toCharMatrix(pieces, rows, columns);
    }

    public boolean[][] getFillsMatrix() {
        // Reads fills with the same rows × columns layout as the pieces grid.
        return ByteArrays.toBooleanMatrix(fills, rows, columns);
    }

    public boolean[][] getErrorsMatrix() {
        return ByteArrays.toBooleanMatrix(errors, rows, columns);
    }

    public char[][] getErrorPiecesMatrix() {
        return ByteArrays.toCharMatrix(errorPieces, rows, columns);
    }

    /**
     * Reads back colorNum flags, one per color.
     */
    public boolean[] getProtectesArray() {
        return ByteArrays.bytesToBooleanArray(protectes, colorNum);
    }

    public List<Integer> getOrderList() {
        // Reads the whole order byte array; unlike the other getters it needs neither rows,
        // columns nor colorNum.
        return ByteArrays.bytesToIntegerList(order);
    }

    /**
     * Inverse of the array constructor's per-color step: slot i of the symbol, color and
     * remaining-count arrays becomes the OnePiece under key (char)i, with result tinted to
     * colors[i]. BitmapTinter.tint runs once per color, so 12 colors mean 12 tint calls. The
     * decoded arrays must hold at least colorNum entries, or indexing throws.
     */
    public Map<Character, OnePiece> buildPieces(Bitmap result) {
        Map<Character, OnePiece> pieceMap = new HashMap<>(colorNum);
        char[] symbols = ByteArrays.toCharArray(chars);
        int[] colors = ByteArrays.bytesToIntArray(this.colors);
        int[] counts = ByteArrays.bytesToIntArray(colorRemains);
        for (int i = 0; i < colorNum; i++) {
            pieceMap.put((char)i, new OnePiece(symbols[i], colors[i],
                    BitmapTinter.tint(result, colors[i]), counts[i]));
        }
        return pieceMap;
    }
}
