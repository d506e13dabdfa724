/*
 * Serializable snapshot of a cross-stitch puzzle's progress, taken from a Work and its CrossStitch
 * and later written back onto such a pair. The constructor reads the grid size, color count and ad
 * flag from the Work, and the progress arrays, counters and view offsets from the CrossStitch.
 * getWorkInfo pushes those values back, sets the state on both objects to 0 and stamps the Work's
 * update time. useTime is never read from the Work, so it keeps its default unless setUseTime
 * changes it.
 */
package com.elvalia.crossstitch.bean;

import com.elvalia.crossstitch.dao.model.CrossStitch;
import com.elvalia.crossstitch.dao.model.Work;

import java.io.Serializable;

public class TipData implements Serializable {
    /**
     * Fixed so serialized snapshots still load after compatible changes to the class. Changing it
     * makes existing serialized data fail to deserialize.
     */
    public static final long serialVersionUID = -7472055527697552322L;

    private byte[] pieces;
    private byte[] fills;
    private byte[] errors;
    private byte[] errorPieces;
    /**
     * Starts at this value, and the constructor leaves it unchanged. getWorkInfo writes it into
     * the Work.
     */
    private long useTime = 9000000;
    /**
     * Captured from the CrossStitch, but getWorkInfo writes 0 instead of this value.
     */
    private int state;
    private int errorNum;
    private int charPos;
    private int offsetX;
    private int offsetY;
    private int rows;
    private int columns;
    private int colorNum;
    private byte[] protectes;
    private byte[] chars;
    private byte[] colors;
    private byte[] colorRemains;
    private byte[] order;
    private int remainNum;
    private int scaleCtrlPanel;
    private int removeAd;

    public TipData() {
    }

    /**
     * Both arguments must be non-null. Every field except useTime is filled from them.
     */
    public TipData(Work work, CrossStitch crossStitch) {
        rows = work.getRows();
        columns = work.getColumns();
        colorNum = work.getColorNum();
        removeAd = work.getRemoveAd();

        remainNum = crossStitch.getRemainNum();
        errorNum = crossStitch.getErrorNum();
        scaleCtrlPanel = crossStitch.getScaleCtrlPanel();
        pieces = crossStitch.getPieces();
        fills = crossStitch.getFills();
        errors = crossStitch.getErrors();
        errorPieces = crossStitch.getErrorPieces();
        state = crossStitch.getState();
        offsetX = crossStitch.getOffsetX();
        offsetY = crossStitch.getOffsetY();
        charPos = crossStitch.getCharPos();
        protectes = crossStitch.getProtectes();
        chars = crossStitch.getChars();
        colors = crossStitch.getColors();
        colorRemains = crossStitch.getColorRemains();
        order = crossStitch.getOrder();
    }

    /**
     * Writes into the given objects rather than reading from them. Rows, columns and color count
     * go to both the CrossStitch and the Work.
     */
    public void getWorkInfo(Work work, CrossStitch crossStitch) {
        crossStitch.setPieces(pieces);
        crossStitch.setFills(fills);
        crossStitch.setErrors(errors);
        crossStitch.setErrorPieces(errorPieces);
        // Each restore resets the progress state to 0, whatever state was captured.
        crossStitch.setState(0);
        crossStitch.setOffsetX(offsetX);
        crossStitch.setOffsetY(offsetY);
        crossStitch.setCharPos(charPos);
        crossStitch.setProtectes(protectes);
        crossStitch.setChars(chars);
        crossStitch.setColors(colors);
        crossStitch.setColorRemains(colorRemains);
        crossStitch.setOrder(order);
        crossStitch.setRemainNum(remainNum);
        crossStitch.setErrorNum(errorNum);
        crossStitch.setScaleCtrlPanel(scaleCtrlPanel);
        crossStitch.setRows(rows);
        crossStitch.setColumns(columns);
        crossStitch.setColorNum(colorNum);

        work.setRows(rows);
        work.setColumns(columns);
        work.setColorNum(colorNum);
        work.setUseTime(useTime);
        work.setRemoveAd(removeAd);
        work.setState(0);
        // Marks the Work as updated now, in epoch milliseconds.
        work.setUpdateTime(System.currentTimeMillis());
    }

    public int getCharPos() {
        return charPos;
    }

    public byte[] getChars() {
        return chars;
    }

    public int getColorNum() {
        return colorNum;
    }

    public byte[] getColorRemains() {
        return colorRemains;
    }

    public byte[] getColors() {
        return colors;
    }

    public int getColumns() {
        return columns;
    }

    public int getErrorNum() {
        return errorNum;
    }

    public byte[] getErrorPieces() {
        return errorPieces;
    }

    public byte[] getErrors() {
        return errors;
    }

    public byte[] getFills() {
        return fills;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public byte[] getOrder() {
        return order;
    }

    public byte[] getPieces() {
        return pieces;
    }

    public byte[] getProtectes() {
        return protectes;
    }

    public int getRemainNum() {
        return remainNum;
    }

    public int getRemoveAd() {
        return removeAd;
    }

    public int getRows() {
        return rows;
    }

    public int getScaleCtrlPanel() {
        return scaleCtrlPanel;
    }

    /**
     * Returns the captured state, which getWorkInfo does not apply.
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the default unless setUseTime was called or a deserialized snapshot carried another
     * value.
     */
    public long getUseTime() {
        return useTime;
    }

    public void setCharPos(int charPos) {
        this.charPos = charPos;
    }

    public void setChars(byte[] chars) {
        this.chars = chars;
    }

    public void setColorNum(int colorNum) {
        this.colorNum = colorNum;
    }

    public void setColorRemains(byte[] colorRemains) {
        this.colorRemains = colorRemains;
    }

    public void setColors(byte[] colors) {
        this.colors = colors;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setErrorNum(int errorNum) {
        this.errorNum = errorNum;
    }

    public void setErrorPieces(byte[] errorPieces) {
        this.errorPieces = errorPieces;
    }

    public void setErrors(byte[] errors) {
        this.errors = errors;
    }

    public void setFills(byte[] fills) {
        this.fills = fills;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setOrder(byte[] order) {
        this.order = order;
    }

    public void setPieces(byte[] pieces) {
        this.pieces = pieces;
    }

    public void setProtectes(byte[] protectes) {
        this.protectes = protectes;
    }

    public void setRemainNum(int remainNum) {
        this.remainNum = remainNum;
    }

    public void setRemoveAd(int removeAd) {
        this.removeAd = removeAd;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setScaleCtrlPanel(int scaleCtrlPanel) {
        this.scaleCtrlPanel = scaleCtrlPanel;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Apart from deserialization, the only way to change the time that getWorkInfo copies into the
     * Work.
     */
    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }
}
