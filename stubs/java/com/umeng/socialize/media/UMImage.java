// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves:
// only the members this app calls.
package com.umeng.socialize.media;

import android.content.Context;

/** A picture for a share: a URL or a drawable resource. */
public class UMImage {

    public enum CompressStyle {
        SCALE,
        QUALITY
    }

    private final String imageUrl;
    private final int imageResId;
    private CompressStyle compressStyle = CompressStyle.SCALE;

    public UMImage(Context context, String imageUrl) {
        this.imageUrl = imageUrl;
        this.imageResId = 0;
    }

    public UMImage(Context context, int imageResId) {
        this.imageUrl = null;
        this.imageResId = imageResId;
    }

    public CompressStyle getCompressStyle() {
        return compressStyle;
    }

    public void setCompressStyle(CompressStyle compressStyle) {
        this.compressStyle = compressStyle;
    }
}
