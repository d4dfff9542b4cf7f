package com.mivorio.dev844351.app983815;

/**
 * The custom views' styleable attribute arrays, as aapt generates them in R.
 */
final class ViewAttrs {

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
