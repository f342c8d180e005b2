// Stand-in for PictureSelector 2.x (com.luck.picture.lib), which no registry serves at this API:
// only the members this app calls.
package com.luck.picture.lib.config;

public final class PictureConfig {
    /** One picture at most. */
    public static final int SINGLE = 1;
    /** Up to maxSelectNum pictures. */
    public static final int MULTIPLE = 2;
    /** The request code the app picks pictures with. */
    public static final int CHOOSE_REQUEST = 188;

    private PictureConfig() {
    }
}
