/*
 * Serves as the entry screen for adding friends: it shows the user's phone number and routes to
 * the QR card, QR scan, search and phone contacts screens.
 */
package im.lepu.babamu.view.discover

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.tbruyelle.rxpermissions2.RxPermissions
import im.lepu.babamu.R
import im.lepu.babamu.util.toast
import im.lepu.babamu.view.BaseActivity
import im.lepu.babamu.view.mine.QRCodeCardActivity
import org.jetbrains.anko.startActivity

class AddFriendActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_friend)

        // If userInfo or its phone number is null, Kotlin's string template prints null after the
        // label.
        findViewById<TextView>(R.id.myPhoneNumber).text = "我的手机号:${userInfo?.mobilePhone}"

        findViewById<LinearLayout>(R.id.myPhoneNumberLayout).setOnClickListener {
            // Tapping the phone number row opens the QR card screen.
            startActivity<QRCodeCardActivity>()
        }

        findViewById<ConstraintLayout>(R.id.scanButton).setOnClickListener {
            // The camera permission is requested on every tap. QRScanActivity opens only if it is
            // granted; otherwise a toast explains why it is needed.
            RxPermissions(this).request(Manifest.permission.CAMERA).subscribe {
                if (it) {
                    startActivity(Intent(this, QRScanActivity::class.java))
                } else {
                    toast("扫描二维码需要访问相机的权限")
                }
            }
        }

        findViewById<LinearLayout>(R.id.searchButton).setOnClickListener {
            startActivity<SearchResultActivity>()
        }

        findViewById<ConstraintLayout>(R.id.phoneContactsButton).setOnClickListener {
            // Contacts follow the same flow: CheckPhoneContactsActivity opens only if
            // READ_CONTACTS is granted, and otherwise a toast is shown.
            RxPermissions(this).request(Manifest.permission.READ_CONTACTS).subscribe {
                if (it) {
                    startActivity(Intent(this, CheckPhoneContactsActivity::class.java))
                } else {
                    toast("需要获取访问联系人的权限")
                }
            }
        }
    }
}
