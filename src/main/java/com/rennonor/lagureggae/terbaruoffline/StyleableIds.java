package com.rennonor.lagureggae.terbaruoffline;

/** The styleable attribute arrays the views read. */
final class StyleableIds {
    private StyleableIds() {
    }

    static final class Attrs {
        // 0 flags, 1 height ratio, 2 reference view, 3 width ratio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
