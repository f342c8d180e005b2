// Stand-in for the Weibo SDK's LogUtil (com.sina.weibo.sdk.utils), which no registry serves:
// only the members this app calls.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {

    /** Logs an error line through android.util.Log. */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
