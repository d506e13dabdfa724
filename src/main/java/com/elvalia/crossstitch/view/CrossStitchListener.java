package com.elvalia.crossstitch.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Contract between the cross-stitch views and their host. ColorSelectorView takes its Context from
 * getBaseContext().
 */
public interface CrossStitchListener {
    void setSelectedSymbol(char symbol);
    void setColorMode(boolean colorMode);
    void setSymbolFilter(char symbol);
    void selectColor(int index);
    void clearStitches();
    void selectPalette(int index);
    void undo();
    void setZoom(int factor);
    int getProgress();
    boolean isColorDone(int selectedIndex);
    Context getBaseContext();
    Resources getResources();
    int getCurrentColor();
    boolean isSymbolShown(int symbolOfSelectedColor);
    void redo();
    void save();
    void reset();
    int getSelectedIndex();
    boolean isFinished();
    void showPreview();

    boolean[] getStitchFlags();

    int[] getColors();

    void hideAll();

}
