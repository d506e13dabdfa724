/*
 * Host callbacks for the stitching views. The views report progress through them, such as finished
 * colors, zoom, undo or redo availability and mistake counts. They also query state such as
 * colors, protected flags and the selected index.
 */
package com.elvalia.crossstitch.view;

import android.content.Context;
import android.content.res.Resources;

public interface CrossStitchListener {
    void onColorFinished(char symbol);
    void onOverviewChanged(boolean overview);
    void onColorUnfinished(char symbol);
    void onZoomLevelChanged(int zoomLevel);
    void hideRemain();
    void showMistakes(int errorNum);
    void hideMistakes();
    void showRemain(int remainNum);
    int getColorItemHeight();
    boolean isColorDone(int position);
    /**
     * ColorSelectorView uses this as its view Context.
     */
    Context getBaseContext();
    Resources getResources();
    int getMessageBottom();
    boolean isColorProtected(int position);
    void onRedoAvailable();
    void onRedoCleared();
    void onUndoAvailable();
    int getSelectedIndex();
    boolean isUnpickMode();
    void onUnsaved();

    boolean[] getProtectedFlags();

    int[] getColors();

    void requestSave();

}
