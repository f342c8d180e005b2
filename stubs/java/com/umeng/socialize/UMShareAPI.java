// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves:
// only the members this app calls.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/**
 * Shares go out through Android's share chooser (see ShareAction), which reports no result
 * back, so activity results need no handling here.
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Empty here; Umeng's hands the result to the platform SDK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
