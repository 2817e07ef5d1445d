package com.lornero.bubalububalububalu;

/** The attribute sets that views read by index. */
final class Styleables {
    private Styleables() { }

    static final class Attrs {
        private Attrs() { }

        /** 0 scale flags, 1 height ratio, 2 reference ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
