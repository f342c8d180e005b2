/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), an outside statistics service:
 * its served jars (com.umeng.umsdk:analytics, com.umeng.sdk:analytics) fail bytecode verification
 * under Robolectric, so the page visits the app reports are only written to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        Log.d("MobclickAgent", "page start " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "page end " + context.getClass().getName());
    }
}
