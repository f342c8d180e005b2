// Stand-in for PictureSelector 2.x (com.luck.picture.lib), which no registry serves at this API:
// only the members this app calls.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private static final int TYPE_IMAGE = 1;

    /** Pick images. */
    public static int ofImage() {
        return TYPE_IMAGE;
    }

    private PictureMimeType() {
    }
}
