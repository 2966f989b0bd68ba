/*
 * An immutable set of display flags and a scale factor, created only through Builder because the
 * constructor is private. Most getters are package-private, so only classes in this package can
 * read them; isInAssets is public. A caller chains Builder setters in any order and then calls
 * build, and any flag left unset comes out false.
 */
package com.prinorix.ui.adapter;

/**
 * Class consists of row/cell adapter parameters.
 */
public class AdapterParameters {

    private boolean showDetailsBellow;
    private boolean showVideoDetails;
    /**
     * Comes from the builder, which starts it at 1f rather than 0, so a builder with no
     * setScaleFactor call still yields 1f.
     */
    private float scaleFactor;
    private boolean wideScreenMode;
    private boolean inCollection;
    private boolean isInAssets;

    boolean isShowDetailsBellow() {
        return showDetailsBellow;
    }

    boolean isShowVideoDetails() {
        return showVideoDetails;
    }

    float getScaleFactor() {
        return scaleFactor;
    }

    boolean isWideScreenMode() {
        return wideScreenMode;
    }

    public boolean isInAssets() {
        return isInAssets;
    }

    boolean isInCollection() {
        return inCollection;
    }

    /**
     * Blocks direct construction, so every instance comes from Builder.build with all fields set
     * at once.
     */
    private AdapterParameters() {
        //Private constructor
    }

    public static class Builder {

        private boolean showDetailsBellow;
        private boolean showVideoDetails;
        private float scaleFactor = 1f;
        private boolean wideScreenMode;
        private boolean inCollection;
        private boolean isInAssets;

        public Builder showDetailsBellow(boolean showDetailsBellow) {
            this.showDetailsBellow = showDetailsBellow;
            return this;
        }

        public Builder showVideoDetails(boolean showVideoDetails) {
            this.showVideoDetails = showVideoDetails;
            return this;
        }

        public Builder wideScreenMode(boolean wideScreenMode) {
            this.wideScreenMode = wideScreenMode;
            return this;
        }

        public Builder setScaleFactor(float scaleFactor) {
            this.scaleFactor = scaleFactor;
            return this;
        }

        public Builder inCollection(boolean inCollection) {
            this.inCollection = inCollection;
            return this;
        }

        public Builder isInAssets(boolean isInAssets) {
            this.isInAssets = isInAssets;
            return this;
        }

        /**
         * Copies the builder's current values into a new instance, so setter calls made afterwards
         * don't change objects already built, and one builder can produce several instances.
         */
        public AdapterParameters build() {

            AdapterParameters params = new AdapterParameters();

            params.showDetailsBellow = showDetailsBellow;
            params.showVideoDetails = showVideoDetails;
            params.scaleFactor = scaleFactor;
            params.wideScreenMode = wideScreenMode;
            params.inCollection = inCollection;
            params.isInAssets = isInAssets;

            return params;
        }
    }
}
