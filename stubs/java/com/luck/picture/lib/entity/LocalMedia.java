// Stand-in for PictureSelector 2.x (com.luck.picture.lib), which no registry serves at this API:
// only the members this app calls.
package com.luck.picture.lib.entity;

/** A picked picture: path is its local file, compressPath the file to upload. */
public class LocalMedia {
    private final String path;
    private final String compressPath;

    public LocalMedia(String path) {
        this.path = path;
        // Equal to path here; PictureSelector's stays null without compression.
        this.compressPath = path;
    }

    public String getPath() {
        return path;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
