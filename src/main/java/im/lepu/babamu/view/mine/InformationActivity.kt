/*
 * Shows the signed-in user's profile from PreferenceUtil.userInfo and lets the user change the
 * avatar, nickname, gender, signature and area. Every row click goes to onClick. That either opens
 * a popup or picker, or starts a child activity with a request code. onActivityResult then matches
 * that code and updates the row hint from the returned extra. An avatar change runs in this order:
 * permission check, ImgPopup, PictureSelector camera or gallery, upload of the compressed file to
 * OSS on a worker thread, modifyUserInfo with the object key, and finally rewriting the cached
 * userInfo with the new URL.
 */
package im.lepu.babamu.view.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Toast

import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

import im.lepu.babamu.R
import im.lepu.babamu.bean.ModifyUserInfoReq
import im.lepu.babamu.network.OssManager
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.setBackAlpha
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.widget.GenderPopup
import im.lepu.babamu.view.widget.ImgPopup

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_information.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

import java.util.UUID
import kotlin.concurrent.thread

class InformationActivity : BaseActivity() {

    /**
     * Request codes for the child activities. onActivityResult checks PictureConfig.CHOOSE_REQUEST
     * first, so a value equal to it would be routed into the image branch.
     */
    private val requestSetNickName = 1
    private val requestSetSign = 2
    private val requestSetArea = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)

        // If no user info is cached, nothing is filled in and the rows keep their layout defaults.
        PreferenceUtil.userInfo?.run {
            Glide.with(this@InformationActivity).load(this.avatar).into(this@InformationActivity.avatar)
            nickNameLayout.setContentHint(this.nickname)
            mobilePhoneLayout.setContentHint(this.mobilePhone)
            // Role 0 hides the student section. Any other role shows the level and class number
            // instead.
            if(this.role == 0) {
                studentVersionLayout.visibility = View.GONE
            } else {
                levelLayout.setContentHint(this.level.toString())
                classNameLayout.setContentHint(this.classNo)
            }
            // Gender codes are 0 for female and 1 for male, and any other value shows as not set.
            // modifyGender uses the same 1/0 mapping.
            genderLayout.setContentHint(when(this.gender) {
                0 -> resources.getString(R.string.female)
                1 -> resources.getString(R.string.male)
                else -> resources.getString(R.string.unSetting)
            })
            areaLayout.setContentHint(this.area)
            signLayout.setContentHint(this.signature)
        }

        // All rows share one listener path, and onClick dispatches on the view id.
        avatarLayout.setOnClickListener {
            onClick(it)
        }

        nickNameLayout.setOnClickListener {
            onClick(it)
        }

        qrCodeLayout.setOnClickListener {
            onClick(it)
        }

        genderLayout.setOnClickListener {
            onClick(it)
        }

        areaLayout.setOnClickListener {
            onClick(it)
        }

        signLayout.setOnClickListener {
            onClick(it)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled picker or child activity, are ignored
        // entirely.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    PictureConfig.CHOOSE_REQUEST -> {
                        // 图片选择结果回调
                        val selectList: List<LocalMedia> = PictureSelector.obtainMultipleResult(data)

                        // Only the first entry is read; both pickers are opened in
                        // single-selection mode. If the picker gives no compressed path, nothing
                        // is uploaded and no dialog is shown.
                        selectList[0].let { localMedia: LocalMedia ->
                            localMedia.compressPath?.let { path: String ->
                                interlude.show(supportFragmentManager)
                                // putObject blocks, so the upload runs off the main thread. Any UI
                                // work from here must be posted back, as the catch block does with
                                // runOnUiThread.
                                thread(start = true) {
                                    // A random UUID makes each upload a new object. The same key
                                    // is sent to the server as the avatar and is appended to the
                                    // bucket base to form the display URL.
                                    val objectKey: String = UUID.randomUUID().toString()
                                    val putObjectRequest: PutObjectRequest = PutObjectRequest("babamu", objectKey, path)
                                    val objectMetadata: ObjectMetadata = ObjectMetadata()
                                    // The content type is set explicitly because the file is
                                    // stored under a bare UUID key with no extension.
                                    objectMetadata.contentType = "image/jpeg"
                                    putObjectRequest.metadata = objectMetadata
                                    // A failed upload throws: the dialog closes and the user is told.
                                    val ossResult = try {
                                        // Returning from the thread lambda after a failure skips
                                        // the profile update, so the server never receives a key
                                        // for an object that was not stored.
                                        OssManager.oss.putObject(putObjectRequest)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        runOnUiThread {
                                            if (interlude.isShowing) {
                                                interlude.dismiss()
                                            }
                                            Toast.makeText(this@InformationActivity, "头像上传失败", Toast.LENGTH_SHORT).show()
                                        }
                                        return@thread
                                    }
                                    // Only an HTTP 200 from OSS leads to the profile update, and
                                    // that update needs a cached token.
                                    if (ossResult.statusCode == 200) {
                                        PreferenceUtil.userInfo?.run {
                                            this.token?.let { token: String ->
                                                ModifyUserInfoReq(
                                                        token = token,
                                                        avatar = objectKey
                                                ).let { request: ModifyUserInfoReq ->
                                                    ServiceManager.userService
                                                            .modifyUserInfo(request)
                                                            .bindThreadAndLifeCycle(this@InformationActivity)
                                                            .subscribeBy(
                                                                    onError = {
                                                                        if(interlude.isShowing) {
                                                                            interlude.dismiss()
                                                                        }
                                                                        it.printStackTrace()
                                                                    },
                                                                    onNext = {
                                                                        if(interlude.isShowing) {
                                                                            interlude.dismiss()
                                                                        }
                                                                        it.handleNoDataResult {
                                                                            // This block runs inside handleNoDataResult. It
                                                                            // refreshes the on-screen avatar and the cached
                                                                            // profile only after the server accepts the new key.
                                                                            Toast.makeText(this@InformationActivity, resources.getString(R.string.modifyAvatarSuccess), Toast.LENGTH_SHORT).show()
                                                                            val avatarUrl = System.getProperty("babamu.bucket", "http://oss-bucket.example/") + objectKey
                                                                            Glide.with(this@InformationActivity).load(avatarUrl).into(this@InformationActivity.avatar)
                                                                            // userInfo is read, changed and then assigned back
                                                                            // through the property, so the new avatar URL is
                                                                            // stored and not just changed on a temporary object.
                                                                            val uInfo = PreferenceUtil.userInfo
                                                                            uInfo?.avatar = avatarUrl
                                                                            PreferenceUtil.userInfo = uInfo
                                                                        }
                                                                    }
                                                            )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    requestSetNickName -> {
                        // A missing extra or null data clears the hint to an empty string. The
                        // same holds for the sign and area results below.
                        nickNameLayout.setContentHint(data?.getStringExtra("nickname") ?: "")
                    }
                    requestSetSign -> {
                        signLayout.setContentHint(data?.getStringExtra("sign") ?: "")
                    }
                    requestSetArea -> {
                        areaLayout.setContentHint(data?.getStringExtra("area") ?: "")
                    }
                }
            }
        }
    }

    private fun onClick(view: View) {
        when (view.id) {
            R.id.avatarLayout -> {
                // Avatar changes first check storage permissions before showing the camera or
                // gallery choice.
                getPermissionOpen()
            }
            R.id.nickNameLayout -> {
                startActivityForResult<SetNicknameActivity>(requestSetNickName, "nickname" to PreferenceUtil.userInfo?.nickname)
            }
            R.id.genderLayout -> {
                // GenderPopup takes the male callback first and the female callback second,
                // sending codes 1 and 0. Without a cached token no request is made.
                GenderPopup(this, {
                    // man
                    PreferenceUtil.userInfo?.token?.let {
                        modifyGender(1, it)
                    }
                }, {
                    // woman
                    PreferenceUtil.userInfo?.token?.let {
                        modifyGender(0, it)
                    }
                }).apply {
                    show(this@InformationActivity)
                    // Resets the window alpha to 1.0 when the popup closes. The image popup does
                    // the same.
                    setOnDismissListener {
                        setBackAlpha(1.0f)
                    }
                }
            }
            R.id.qrCodeLayout -> {
                startActivity<QRCodeCardActivity>()
            }
            R.id.signLayout -> {
                // The current value is passed so the child screen can start from it. The area
                // screen below gets no starting value.
                startActivityForResult<SetSignActivity>(requestSetSign, "sign" to PreferenceUtil.userInfo?.signature)
            }
            R.id.areaLayout -> {
                startActivityForResult<AreaActivity>(requestSetArea)
            }
        }
    }

    /**
     * Sends a request carrying only the token and the new gender. On success the hint shows male
     * for 1 and female for anything else.
     */
    private fun modifyGender(gender: Int, token: String) {
        ModifyUserInfoReq(
                token = token
        ).apply {
            this.gender = gender
        }.let {
            ServiceManager.userService
                    .modifyUserInfo(it)
                    .bindThreadAndLifeCycle(this)
                    .doOnSubscribe {
                        // The loading dialog appears when the subscription starts, and both the
                        // error and next callbacks dismiss it if it is still showing.
                        interlude.show(supportFragmentManager)
                    }
                    .subscribeBy(
                            onError = {
                                if(interlude.isShowing) {
                                    interlude.dismiss()
                                }
                                it.printStackTrace()
                            },
                            onNext = {
                                if(interlude.isShowing) {
                                    interlude.dismiss()
                                }
                                it.handleResult {
                                    Toast.makeText(this, resources.getString(R.string.success), Toast.LENGTH_SHORT).show()
                                    genderLayout.setContentHint(if(gender == 1) resources.getString(R.string.male) else resources.getString(R.string.female))
                                }
                            }
                    )
        }

    }

    private fun getPermissionOpen() {
        // Both read and write storage permission must be granted. If either is missing, both are
        // requested with request code 1, and no popup is shown on this tap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ImgPopup(this, {
                openCamera()
            }, {
                openGallery()
            }).apply {
                show(this@InformationActivity)
                setOnDismissListener {
                    setBackAlpha(1.0f)
                }
            }
        } else {
            // 否则就去申请权限
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    private fun openGallery() {
        // Opens the gallery for one image, crops it to a 1:1 square and compresses it. The
        // compressed file is what onActivityResult uploads.
        PictureSelector.create(this@InformationActivity)
                .openGallery(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.SINGLE)
                .previewImage(true)
                .isCamera(false)
                .setOutputCameraPath("/babamu")
                .sizeMultiplier(0.5f)
                .enableCrop(true)
                .compress(true)
                .withAspectRatio(1, 1)
                .showCropFrame(true)
                .minimumCompressSize(100)
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    private fun openCamera() {
        // Same options as the gallery, but it goes straight to the camera. It returns under the
        // same CHOOSE_REQUEST code, so one result branch handles both sources.
        PictureSelector.create(this@InformationActivity)
                .openCamera(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.SINGLE)
                .previewImage(true)
                .isCamera(true)
                .setOutputCameraPath("/babamu")
                .sizeMultiplier(0.5f)
                .enableCrop(true)
                .compress(true)
                .withAspectRatio(1, 1)
                .showCropFrame(true)
                .minimumCompressSize(100)
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

}
