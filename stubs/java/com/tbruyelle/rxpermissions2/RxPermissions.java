// Stand-in for RxPermissions 0.9 (com.tbruyelle.rxpermissions2), which no registry serves:
// only the members this app calls.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;

/**
 * Asks Android for runtime permissions. request() emits true at once when every permission is
 * already granted; otherwise it asks the user through a headless fragment of the activity (which
 * must be a FragmentActivity) and emits whether all of them were granted.
 */
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /** Call on the main thread. */
    public Observable<Boolean> request(final String... permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            return Observable.just(true);
        }
        // The dialog opens at this call, whereas RxPermissions asks only once the Observable is
        // subscribed.
        return fragment().request(permissions);
    }

    private RxPermissionsFragment fragment() {
        // RxPermissions 0.9 works with any Activity through its platform fragment manager; this
        // cast requires a FragmentActivity.
        FragmentManager manager = ((FragmentActivity) mActivity).getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
