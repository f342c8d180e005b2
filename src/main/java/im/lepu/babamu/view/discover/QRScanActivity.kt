/*
 * Scans QR codes either live from the camera or from one image picked from the gallery, then opens
 * the profile of the user that a matching code points to. Both sources report through RxBus:
 * ScanFragment posts each raw ZXing Result, and the gallery path decodes the image off the main
 * thread and posts a QRCodeParseEvent. One subscriber created in onCreate handles both, lasts
 * until ON_DESTROY, and either finishes the activity on a match or re-arms the scanner with
 * scanFragment.resume().
 */
package im.lepu.babamu.view.discover

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import com.google.zxing.Result
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import im.lepu.babamu.R
import im.lepu.babamu.event.QRCodeParseEvent
import im.lepu.babamu.util.QRCodeUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThread
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.TextActionBar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

/**
 * 二维码扫描,扫描到用户二维码时打开其资料页
 */
class QRScanActivity: BaseActivity() {

    /**
     * Looked up by tag, so the layout must declare a ScanFragment tagged SCAN_FRAGMENT, or the
     * cast throws in onCreate.
     */
    private lateinit var scanFragment: ScanFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)
        scanFragment = supportFragmentManager.findFragmentByTag("SCAN_FRAGMENT") as ScanFragment
        RxBus.toObservable().bindThread().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it is Result) {
                        val code = it.text
                        if (code != null && code.startsWith("http://www.scan.example")) {
                            val userId = code.substring(code.lastIndexOf("/") + 1)
                            startActivity<ContactsProfileActivity>("UserID" to userId)
                            finish()
                        } else {
                            toast("扫描到:$code")
                            // The scanner stops previewing after each result, so it must be
                            // resumed here or no further codes are read.
                            scanFragment.resume()
                        }
                    } else if (it is QRCodeParseEvent) {
                        if (it.result != null) {
                            val code = it.result.text
                            if (code != null && code.startsWith("http://www.scan.example")) {
                                val userId = code.substring(code.lastIndexOf("/") + 1)
                                startActivity<ContactsProfileActivity>("UserID" to userId)
                                finish()
                            } else {
                                toast("扫描到:$code")
                                scanFragment.resume()
                            }
                        } else {
                            scanFragment.resume()
                            toast("无法解析图片,请确认图片是否包含二维码")
                        }
                        // Closes the interlude shown in onActivityResult; camera results never
                        // show it, so only this branch dismisses it.
                        interlude.dismiss()
                    }
                }

        findViewById<TextActionBar>(R.id.topBar).setOnRightClickCallback {
            scanFragment.onPause()
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())//图片
                    .selectionMode(PictureConfig.SINGLE)//单选
                    .previewImage(true)//是否可预览图片
                    .isCamera(false)//是否显示拍照按钮
                    .sizeMultiplier(0.5f)//图片加载大小
                    .enableCrop(false)      // 是否裁剪
                    .compress(false)   // 是否压缩
                    .withAspectRatio(1, 1)// 裁剪比例
                    .showCropFrame(false)// 是否显示裁剪矩形边框
                    .minimumCompressSize(100)// 小于多少kb的图片不压缩
                    .forResult(PictureConfig.CHOOSE_REQUEST)//结果回调onActivityResult code
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // With single selection mode, only the first entry of the returned list is
                    // used.
                    val imagePath = PictureSelector.obtainMultipleResult(data)[0].path
                    imagePath?.let {
                        interlude.show(supportFragmentManager)
                        // Decoding runs on a background thread, and its result, which may be null,
                        // reaches the subscriber through RxBus instead of being returned here.
                        doAsync {
                            val result = QRCodeUtil.parseQRBitmap(it)
                            RxBus.send(QRCodeParseEvent(result))
                        }
                    }
                }
            }
        } else {
            // A cancelled or failed pick re-arms the scanner, because no parse event will arrive
            // to do it.
            scanFragment.resume()
        }
    }
}
