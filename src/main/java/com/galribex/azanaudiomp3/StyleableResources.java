package com.galribex.azanaudiomp3;

/**
 * Attribute arrays for custom views, read with obtainStyledAttributes.
 */
public final class StyleableResources {

    private StyleableResources() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /**
         * Indexes as AspectRatioImageView reads them: 0 adjust (flags: width 1, height 2),
         * 1 heightRatio, 2 parentId, 3 widthRatio. obtainStyledAttributes needs the ids in
         * ascending order, which attrs.xml gives by declaring them in this order.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.adjust,
                R.attr.heightRatio,
                R.attr.parentId,
                R.attr.widthRatio
        };
    }
}
