package com.garlabex.alrimapourmonex;

public final class Styleables
{
    public static final class Attrs
    {
        // Index order read by AspectRatioImageView: 0 fit flags, 1 heightRatio, 2 parentId, 3 widthRatio.
        public static final int[] AspectRatioImageView = { R.attr.fit, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio };
    }
}
