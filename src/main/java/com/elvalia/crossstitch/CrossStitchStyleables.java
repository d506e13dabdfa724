package com.elvalia.crossstitch;

/** Styleables read by index in the older views. */
public final class CrossStitchStyleables {
    public static final class Styleable {
        public static final int[] FitImageView = R.styleable.FitImageView;
        public static final int[] Patch9View = R.styleable.Patch9View;
    }
}
