/*
 * Builds Intents for dialing, calling, composing an SMS and taking a photo. The class cannot be
 * instantiated: its private constructor's init block throws, so only the companion functions are
 * used. Each builder creates its Intent and passes it through getIntent, which adds
 * FLAG_ACTIVITY_NEW_TASK only when isNewTask is true. @JvmOverloads lets Java callers leave out
 * isNewTask.
 */
package im.lepu.babamu.util

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

class IntentUtils private constructor() {
    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {

        /**
         * 跳转到拨号界面
         *
         * @param phoneNumber 电话号码
         */
        @JvmOverloads
        fun getDialIntent(phoneNumber: String, isNewTask: Boolean = false): Intent {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            return getIntent(intent, isNewTask)
        }

        /**
         * 直接拨打电话
         *
         * @param phoneNumber 电话号码
         */
        @JvmOverloads
        fun getCallIntent(phoneNumber: String, isNewTask: Boolean = false): Intent {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
            return getIntent(intent, isNewTask)
        }

        /**
         * 跳转到发送信息界面
         *
         * @param phoneNumber 电话号码
         */
        @JvmOverloads
        fun getSendSmsIntent(phoneNumber: String,
                             content: String, isNewTask: Boolean = false): Intent {
            val uri = Uri.parse("smsto:$phoneNumber")
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            // "sms_body" holds the text that is placed in the compose screen.
            intent.putExtra("sms_body", content)
            return getIntent(intent, isNewTask)
        }


        /**
         * 拍照并保存
         */
        @JvmOverloads
        fun getCaptureIntent(outUri: Uri, isNewTask: Boolean = false): Intent {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera app writes the picture to outUri, so the caller reads the result from
            // that Uri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return getIntent(intent, isNewTask)
        }

        private fun getIntent(intent: Intent, isNewTask: Boolean): Intent {
            // The new-task flag is needed when the Intent is started from a Context that is not an
            // Activity.
            return if (!isNewTask) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
