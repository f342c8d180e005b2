/*
 * Collects a feedback text of at most 200 characters plus up to nine picked images, uploads the
 * images to the OSS bucket "babamu", then sends the text, token and uploaded object names in one
 * feedback request. Picking runs from the adapter's add tile through a storage-permission check, a
 * camera/gallery popup and the picture selector, whose result lands in onActivityResult. The
 * selected images live in selectList, which the adapter, the selector and the upload all read.
 * Submitting from the top bar checks the text first, then uploads and sends in one stream, and
 * closes the screen on success.
 */
package im.lepu.babamu.view.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

import im.lepu.babamu.R
import im.lepu.babamu.adapter.AddImgAdapter
import im.lepu.babamu.bean.FeedbackReq
import im.lepu.babamu.network.OssManager
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.closeSoftKeyboard
import im.lepu.babamu.util.setBackAlpha
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.ImgPopup

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_feed_back.*

/**
 * 意见反馈
 */
class FeedBackActivity : BaseActivity() {

    // A var because onActivityResult swaps in a new list; the adapter, the delete callback and the
    // picker all work on whichever list is current here.
    var selectList = arrayListOf<LocalMedia>()
    val adapter = AddImgAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        val maxLength = 200
        // With no stored user info this is the literal string "null", and that string is what goes
        // out as the token.
        val token = PreferenceUtil.userInfo?.token.toString()
        //意见反馈
        feedback.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    // The counter shows the raw length against the limit, e.g. "12/200", and can
                    // go past it, e.g. "215/200".
                    sum.text = "${s.length}/${maxLength}"
                    // The warning repeats on every change while the text stays over 200
                    // characters; nothing is trimmed.
                    if (s.length > maxLength) {
                        if (s.length > start)
                            Toast.makeText(this@FeedBackActivity, "字数超过限制", Toast.LENGTH_SHORT)
                                    .show()
                    }
                }

            }
        })
        recyclerView.layoutManager = GridLayoutManager(this@FeedBackActivity, 4)
        adapter.setList(selectList)
        adapter.setOnItemAddCallback {
            getPermissionOpen()
        }
        adapter.setOnItemDelCallback {
            // Deletes at the position the adapter reports; -1 is skipped. With three images,
            // deleting position 1 removes it and rebinds the two rows from position 1 on, so their
            // positions stay current.
            if (it != -1) {
                selectList.removeAt(it)
                adapter.notifyItemRemoved(it)
                adapter.notifyItemRangeChanged(it, selectList.size)
            }
        }
        // The adapter works on selectList itself, so removing from selectList here is what drops
        // the image from the grid.
        recyclerView.adapter = adapter
        topBar.setOnRightClickCallback {
            // 1 means the text passed; any other value stops the send. Empty text sets 3 after the
            // length check could set 0, but only "not 1" matters.
            var checkFlag = 1
            // Same limit as the counter; the text field is never cut, so this is where long text
            // is stopped.
            if (feedback.text.length > maxLength) {
                Toast.makeText(this@FeedBackActivity, "字数超过限制", Toast.LENGTH_SHORT).show()
                checkFlag = 0
            }
            if (feedback.text.isEmpty()) {
                Toast.makeText(this@FeedBackActivity, "意见不能为空", Toast.LENGTH_SHORT).show()
                checkFlag = 3
            }
            if (checkFlag == 1) {
                // The uploads run on the io thread before the request is built, and the request
                // waits for every upload.
                val content = feedback.text.toString()
                // fromCallable delays the uploads until subscription, and flatMap sends only the
                // names upLoadPictures returned, so images that failed are left out while the
                // request still goes.
                bindThreadAndLifeCycle(Observable.fromCallable { upLoadPictures(selectList) }.flatMap { pictureList ->
                    ServiceManager.systemService.feedback(FeedbackReq(token, content, pictureList))
                }, this@FeedBackActivity).doOnSubscribe{
                    // The loading dialog opens on subscription; both onError and onNext close it
                    // if it is still showing.
                    interlude.show(supportFragmentManager)
                }.subscribeBy(onError = {
                    it.printStackTrace()
                    if (interlude.isShowing) interlude.dismiss()
                    Toast.makeText(this@FeedBackActivity, it.message, Toast.LENGTH_SHORT).show()
                }, onNext = {
                    if (interlude.isShowing) interlude.dismiss()
                    it.handleNoDataResult {
                        Toast.makeText(this@FeedBackActivity, "提交成功", Toast.LENGTH_SHORT)
                                .show()
                        // Only runs if handleNoDataResult calls this block; otherwise the screen
                        // stays open and the text is kept.
                        finish()
                    }

                })

            }
        }
    }

    // Blocks the calling thread until every upload has finished. It must therefore be called off
    // the main thread, as the stream above does.
    fun upLoadPictures(selectList: java.util.ArrayList<LocalMedia>): List<String> {
        val list = arrayListOf<String>()
        selectList.forEachIndexed { i, media ->
            val pictureName = "image/${System.currentTimeMillis() / 1000}_$i"
            val put = PutObjectRequest("babamu", pictureName, media.compressPath)
            val metadata = ObjectMetadata()
            metadata.contentType = "image/jpeg"
            put.metadata = metadata
            // 逐张同步上传
            OssManager.oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    // A name is added only when its upload succeeds, so the returned list may be
                    // shorter than selectList.
                    list.add(pictureName)
                }

                // Runs on the SDK's thread, with one of the two exceptions null.
                override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                    // The index is shown counting from 1, so a failure at i = 0 reports image 1.
                    runOnUiThread { Toast.makeText(this@FeedBackActivity, "第${i + 1}张图片上传失败", Toast.LENGTH_SHORT).show() }
                }
            }).waitUntilFinished()

        }
        return list
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns another result code and leaves the current selection alone.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // Swaps in the list the picker returns instead of adding to the old one, and
                    // hands it to the adapter again because the adapter still holds the old list.
                    selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    adapter.setList(selectList)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * 检查权限，已授权则弹框选择图片
     */
    fun getPermissionOpen() {
        // Both read and write storage must be granted. If either is missing, request code 1 is
        // used, and onRequestPermissionsResult matches that code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Hides the keyboard before the popup opens, so it does not sit over the popup.
            closeSoftKeyboard(this@FeedBackActivity, feedback)
            ImgPopup(this@FeedBackActivity, openCamera = {
                //打开相机
                openCamera()
            }, openGallery = {
                //打开相册
                openGallery()
            }).apply {
                show(this@FeedBackActivity)
                // Sets the window back to full opacity when the popup closes, by whatever route.
                setOnDismissListener { setBackAlpha(this@FeedBackActivity, 1.0f) }
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 授权后再打开选择弹框
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            // Calls getPermissionOpen again, which now finds both grants and opens the popup. A
            // denial does nothing.
            getPermissionOpen()
        }
    }

    // Picks up to nine images with no camera tile. Passing selectList makes the current images
    // start out selected, and the result comes back to onActivityResult under CHOOSE_REQUEST.
    private fun openGallery() {
        PictureSelector.create(this@FeedBackActivity)
                .openGallery(PictureMimeType.ofImage())//打开相册
                .selectionMode(PictureConfig.MULTIPLE)//多选模式
                .maxSelectNum(9)// 最大图片选择数量
                .previewImage(true)// 是否可预览图片
                .isCamera(false)// 是否显示拍照按钮
                .setOutputCameraPath("/babamu")// 自定义拍照保存路径
                .sizeMultiplier(0.5f)// 缩略图的比例
                .compress(true)// 是否压缩
                .selectionMedia(selectList)// 是否传入已选图片
                .forResult(PictureConfig.CHOOSE_REQUEST)//结果回调onActivityResult code
    }

    // Same settings as openGallery, but it opens the camera directly and returns through the same
    // request code.
    private fun openCamera() {
        PictureSelector.create(this@FeedBackActivity)
                .openCamera(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.MULTIPLE)//多选模式
                .maxSelectNum(9)// 最大图片选择数量
                .previewImage(true)// 是否可预览图片
                .isCamera(true)// 是否显示拍照按钮
                .setOutputCameraPath("/babamu")// 自定义拍照保存路径
                .sizeMultiplier(0.5f)// 缩略图的比例
                .compress(true)// 是否压缩
                .selectionMedia(selectList)// 是否传入已选图片
                .forResult(PictureConfig.CHOOSE_REQUEST)//结果回调onActivityResult code
    }
}
