/*
 * Shows the stored user's avatar and nickname, plus a 200 by 200 QR image built from their QRCode
 * value. With no stored user info, the views are left unfilled.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import com.bumptech.glide.Glide
import im.lepu.babamu.R
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.QRCodeUtil
import im.lepu.babamu.view.BaseActivity
import kotlinx.android.synthetic.main.activity_qrcode_card.*

class QRCodeCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_card)
        val userInfo = PreferenceUtil.getUserInfo()
        if (userInfo != null) {
            // Glide loads the avatar into the avatar view, tied to this activity's lifecycle.
            Glide.with(this)
                    .load(userInfo.avatar)
                    .into(avatar)
            name.text = userInfo.nickname
            qrCode.setImageBitmap(QRCodeUtil.createQRImage(userInfo.QRCode, 200, 200, null))
        }
    }
}
