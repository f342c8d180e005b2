/*
 * Toggles recording on each click, acting only when the activity's readType is 1. A click while
 * recording stops it through stopRecord(false). Otherwise it requests storage-write and
 * audio-record permissions, starts recording if they are granted, and shows the denied string as a
 * toast if they are not.
 */
package im.lepu.babamu.view.babamu

import android.Manifest
import android.view.View
import com.tbruyelle.rxpermissions2.RxPermissions
import im.lepu.babamu.R
import im.lepu.babamu.util.ToastUtils
import im.lepu.babamu.util.bindThreadAndLifeCycle

class RecordClickListener(private val activity: ReadPictureBookActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        // 如果可以跟读 而且跟读说的时候可以点击的话，才生效
        if (activity.readType == 1) {

            if (activity.isRecording) {

                // 停止录音
                activity.stopRecord(false)

            } else {

                //开始录音
                RxPermissions(activity).request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
                )
                    .bindThreadAndLifeCycle(activity)
                    .subscribe { isGranted ->
                        if (isGranted) {
                            // allowed
                            activity.startRecord()
                        } else {
                            // denied
                            ToastUtils.show(activity.resources.getString(R.string.denied))
                        }
                    }
            }
        }
    }
}
