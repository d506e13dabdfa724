package com.elvalia.crossstitch.bean;

/**
 * One redo/undo step at a single grid cell.
 */

public class RedoUndoOpt {
    /**
     * Fields and constructor both take y first, so callers pass row before column. Swapping the
     * arguments silently transposes the cell.
     */
    private int y;
    private int x;
    private boolean isRedo;
    private char charValue;

    /**
     *
     * @param y - y coordinate
     * @param x - x coordinate
     * @param isRedo - true if this step is a redo
     * @param charValue - the char value of the cell
     */
    public RedoUndoOpt(int y, int x, boolean isRedo, char charValue) {
        this.y = y;
        this.x = x;
        this.isRedo = isRedo;
        this.charValue = charValue;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isRedo() {
        return isRedo;
    }

    public char getCharValue() {
        return charValue;
    }

    /**
     * Prints all four fields, including the raw char value.
     */
    @Override
    public String toString() {
        return "RedoUndoOpt{" +
                "y=" + y +
                ", x=" + x +
                ", isRedo=" + isRedo +
                ", charValue=" + charValue +
                '}';
    }
}
