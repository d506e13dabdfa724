/*
 * Implemented by a host that accepts a toolbar to attach and use.
 */
package com.elvalia.crossstitch.fragment;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarHost {
    void attachToolbar(Toolbar toolbar);
}
