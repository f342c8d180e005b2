/*
 * Password change screen. Tapping the top bar's right button reads the old, new and repeated
 * password fields. It reduces them to a result code and hands that code, with a request, to
 * complete. complete shows a toast for a mismatch or an invalid password. Only code 1 sends the
 * request, and a success closes the screen.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.widget.Toast

import im.lepu.babamu.R
import im.lepu.babamu.bean.ModifyPasswordReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.util.isPwdValidate
import im.lepu.babamu.util.md5LowerCase
import im.lepu.babamu.view.BaseActivity

import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_modify_pwd.*

class ModifyPWDActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_pwd)
        topBar.setOnRightClickCallback {
            val oldPWD = OldPwd.text.toString().trim()
            val newPWD = NewPwd.text.toString().trim()
            val newPWDAgain = NewPwd_again.text.toString().trim()
            val userInfo = PreferenceUtil.getUserInfo()
            val token = userInfo?.token.toString()
            // The later checks overwrite earlier ones, so blank fields (2) win over an invalid new
            // password (3), which wins over mismatch (0) or match (1). For example, a mismatched
            // pair that also fails isPwdValidate yields 3.
            var result = if (newPWD == newPWDAgain) {
                1
            } else {
                0
            }

            if (!newPWD.isPwdValidate()){
                result=3
            }
            if (oldPWD.isBlank() || newPWD.isBlank() || newPWDAgain.isBlank()) {
                result = 2
            }

            // The request is built for every code. Both passwords go through md5LowerCase after
            // trimming.
            complete(result, ModifyPasswordReq(token, oldPWD.md5LowerCase(), newPWD.md5LowerCase()))
        }

    }

    fun complete(result: Int, modifyPasswordReq: ModifyPasswordReq) {
        // Code 2 has no branch here, so the tap has no visible result.
        when (result) {
            0 -> {
                Toast.makeText(this, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show()
            }
            3->{
                Toast.makeText(this, resources.getString(R.string.pwd_warning), Toast.LENGTH_SHORT).show()
            }
            1 -> {
                // This is the only path that contacts the server.
                ServiceManager.userService.modifyPassword(modifyPasswordReq)
                        .bindThreadAndLifeCycle(this).doOnSubscribe {
                            interlude.show(supportFragmentManager)
                        }.subscribeBy(onError = {
                            it.printStackTrace()
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                        }, onNext = {
                            if (interlude.isShowing) {
                                interlude.dismiss()
                            }
                            it.handleNoDataResult {
                                Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        })

            }
        }

    }

}
