// Stand-in for PictureSelector 2.x (com.luck.picture.lib), which no registry serves at this API:
// only the members this app calls.
package com.luck.picture.lib.tools;

import android.content.Context;

public class ScreenUtils {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
