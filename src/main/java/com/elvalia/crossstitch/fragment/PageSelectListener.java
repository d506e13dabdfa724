/*
 * Callback that switches the view to the page at a position.
 */
package com.elvalia.crossstitch.fragment;

public interface PageSelectListener {
    void selectPage(int position);
}
