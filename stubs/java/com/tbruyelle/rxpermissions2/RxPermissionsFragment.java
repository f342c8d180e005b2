// Stand-in for RxPermissions 0.9 (com.tbruyelle.rxpermissions2), which no registry serves:
// the headless fragment that RxPermissions asks through.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

/** Sends permission requests and turns onRequestPermissionsResult into the waiting Observable. */
public class RxPermissionsFragment extends Fragment {

    private final SparseArray<AsyncSubject<Boolean>> pending = new SparseArray<>();
    private int nextRequestCode = 1;

    Observable<Boolean> request(String[] permissions) {
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode % 0xff + 1;
        AsyncSubject<Boolean> subject = AsyncSubject.create();
        pending.put(requestCode, subject);
        requestPermissions(permissions, requestCode);
        return subject;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AsyncSubject<Boolean> subject = pending.get(requestCode);
        if (subject == null) {
            return;
        }
        pending.remove(requestCode);
        // An interrupted request comes back with no results, which counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        subject.onNext(granted);
        subject.onComplete();
    }
}
