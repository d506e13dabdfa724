package com.elvalia.crossstitch;

/** Styleables read by index in the AndroidX views. */
public final class AppStyleables {
    public static final int[] FitImageView = R.styleable.FitImageView;
    public static final int[] MagicTextView = R.styleable.MagicTextView;
}
