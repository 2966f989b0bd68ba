// Stand-in for the image cropper's view class: only the crop shapes the callers choose from.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    /**
     * Private here, though the library's cropper view can be built.
     */
    private CropImageView() {
    }
}
