/*
 * Lets the user choose whether adding them as a friend needs verification, and opens the black
 * list. onCreate sets the switch from the stored user info before it attaches the listener. After
 * that, each toggle sends a request with 1 for on and 0 for off. On success, the new value is
 * written back into the stored user info, so the next launch shows it. On a failed answer or an
 * error, restoreSwitch puts the switch back without sending another request.
 */
package im.lepu.babamu.view.mine

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.SetNeedVerifyWhenAddMeReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_privacy.*
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_verify -> {
                val token = PreferenceUtil.getUserInfo()?.token.toString()

                // Reads the switch itself, which matches isChecked when the listener fires.
                if (switch_verify.isChecked) {

                    setNeedVerifyWhenAddme(SetNeedVerifyWhenAddMeReq(
                            needVerifyWhenAddMe = 1,
                            token = token
                    ))

                } else {

                    setNeedVerifyWhenAddme(SetNeedVerifyWhenAddMeReq(
                            needVerifyWhenAddMe = 0,
                            token = token
                    ))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        val needVerify = PreferenceUtil.getUserInfo()?.needVerify

        // With no stored user info, or any needVerify other than 1, the switch starts off. Setting
        // it before the listener is attached keeps this first state from sending a request.
        switch_verify.isChecked = needVerify == 1

        switch_verify.setOnCheckedChangeListener(this)

        blackList.setOnClickListener {
            startActivity<BlackListActivity>()
        }
    }


    /**
     * interlude is shown while the request runs and dismissed on either outcome. The request
     * object is kept in the closures, so both the revert and the stored value use the value that
     * was sent.
     */
    fun setNeedVerifyWhenAddme(needVerifyWhenAddMeReq: SetNeedVerifyWhenAddMeReq) {
        ServiceManager.friendService
                .setNeedVerifyWhenAddMe(needVerifyWhenAddMeReq)
                .bindThreadAndLifeCycle(this@PrivacyActivity)
                .doOnSubscribe { interlude.show(supportFragmentManager) }
                .subscribeBy(
                        onNext = {
                            if (interlude.isShowing)
                                interlude.dismiss()
                            // A failed answer puts the switch back to the setting the server kept.
                            if (it.returnValue != 1) restoreSwitch(needVerifyWhenAddMeReq)
                            it.handleNoDataResult {
                                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show()
                                val userInfo = PreferenceUtil.getUserInfo()
                                // Updates the stored copy so that a later onCreate starts the
                                // switch in the new state.
                                userInfo?.needVerify = needVerifyWhenAddMeReq.needVerifyWhenAddMe
                                PreferenceUtil.setUserInfo(userInfo)
                            }
                        },
                        onError = {
                            it.printStackTrace()
                            if (interlude.isShowing)
                                interlude.dismiss()
                            restoreSwitch(needVerifyWhenAddMeReq)
                            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                        })
    }

    // Sets the switch to the state before the failed request, with the listener off so no request
    // goes out.
    private fun restoreSwitch(failed: SetNeedVerifyWhenAddMeReq) {
        switch_verify.setOnCheckedChangeListener(null)
        // A failed request for 1 turns the switch off, and a failed request for 0 turns it back
        // on.
        switch_verify.isChecked = failed.needVerifyWhenAddMe != 1
        switch_verify.setOnCheckedChangeListener(this)
    }
}
