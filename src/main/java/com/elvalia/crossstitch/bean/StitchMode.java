/*
 * The two working modes, STITCH and CUT.
 */
package com.elvalia.crossstitch.bean;

public enum StitchMode {
    STITCH,
    CUT
}
