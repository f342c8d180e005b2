/*
 * Settings screen that sends every row's click to one onClick dispatcher, which switches on the
 * view id. On creation it asks the system service for a hotline number. When the number arrives it
 * is shown on the hotline row and stored in phoneNumber, which the hotline click reads later. It
 * also decides from the user info whether the Oxford download row is shown. Logout and the update
 * check both show the interlude dialog while their request runs and dismiss it whether the request
 * succeeds or fails.
 */
package im.lepu.babamu.view.mine

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.LogoutReq
import im.lepu.babamu.event.MPStopAudioEvent
import im.lepu.babamu.event.STATE
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.util.bindThreadAndLifeCycle
import im.lepu.babamu.view.BaseActivity
import io.reactivex.rxkotlin.subscribeBy
import io.rong.imkit.RongIM
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {
    /**
     * Stays empty until the service-phone response arrives, and stays empty for good if that
     * request fails.
     */
    var phoneNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // Each listener forwards the clicked view, so the dispatch depends on these ids matching
        // the branches in onClick.
        logout.setOnClickListener { onClick(it) }
        AboutLayout.setOnClickListener { onClick(it) }
        hotLineLayout.setOnClickListener { onClick(it) }
        feedbackLayout.setOnClickListener { onClick(it) }
        updateVersionLayout.setOnClickListener { onClick(it) }
        privacyLayout.setOnClickListener { onClick(it) }
        modifyPWDLayout.setOnClickListener { onClick(it) }
        downloadOxford.setOnClickListener { onClick(it) }

        // On success the row text and phoneNumber both come from data.toString(). Errors are only
        // printed, so the hotline row keeps its layout text.
        bindThreadAndLifeCycle(ServiceManager.systemService.getServicePhone(),this).subscribeBy(
                onNext = { result ->
                    result.handleResult { data ->
                        hotLineLayout.setContent(data.toString())
                        phoneNumber = data.toString()
                    }
                },
                onError = { error ->
                    error.printStackTrace()
                }
        )
        // If the user info is missing, showOxford is null, the comparison with 0 is false and the
        // row is shown. Only an explicit 0 hides the row and its divider line.
        if (getUserInfo()?.showOxford==0){
            downloadOxford.visibility = View.GONE
            downloadOxfordLine.visibility = View.GONE
        }else{
            downloadOxford.visibility = View.VISIBLE
            downloadOxfordLine.visibility = View.VISIBLE
        }
        // Role 0 shows the row whatever showOxford says, so this check has to stay after the one
        // above.
        if (getUserInfo()?.role==0){
            downloadOxford.visibility = View.VISIBLE
            downloadOxfordLine.visibility = View.VISIBLE
        }
    }

    private fun onClick(view: View) {
        when (view.id) {
            R.id.logout -> {
                // Without a stored user id the tap does nothing. Local cleanup runs only on
                // success: it stops audio through RxBus, saves the player state as PAUSED,
                // disconnects from and logs out of RongIM, clears the stored user and finishes
                // with RESULT_OK. On error only the dialog is dismissed, and the user stays signed
                // in.
                PreferenceUtil.getUserInfo()?.userId?.let { userId ->
                    bindThreadAndLifeCycle(ServiceManager.userService.logout(LogoutReq(userId)),this)
                            .doOnSubscribe { interlude.show(supportFragmentManager) }
                            .subscribeBy(
                                    onError = { error ->
                                        if (interlude.isShowing)
                                            interlude.dismiss()
                                        error.printStackTrace()
                                    },
                                    onNext = {
                                        RxBus.send(MPStopAudioEvent())
                                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("MediaPlayerState", STATE.PAUSED.name).apply()
                                        RongIM.getInstance().disconnect(false)
                                        RongIM.getInstance().logout()
                                        PreferenceUtil.userInfo = null
                                        if (interlude.isShowing)
                                            interlude.dismiss()
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }
                            )
                }
            }
            R.id.AboutLayout -> {
                startActivity<AboutActivity>()
            }
            R.id.hotLineLayout -> {
                // While the number is not loaded, the tap is ignored rather than opening an empty
                // dial screen.
                if (phoneNumber != "")
                    startActivity(Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:$phoneNumber")))
            }
            R.id.feedbackLayout -> {
                startActivity<FeedBackActivity>()
            }
            R.id.updateVersionLayout -> {
                // The installed versionCode is sent to the server, which decides if a newer build
                // exists.
                val info = packageManager.getPackageInfo(packageName, 0)
                // The prompt is built only inside handleResult's callback. Its message and
                // download link both come from data.
                bindThreadAndLifeCycle(ServiceManager.systemService.checkForUpdate(info.versionCode),this)
                        .doOnSubscribe { interlude.show(supportFragmentManager) }
                        .subscribeBy(
                                onNext = { result ->
                                    if (interlude.isShowing)
                                        interlude.dismiss()
                                    result.handleResult { data ->
                                        val builder = AlertDialog.Builder(this)
                                        builder.setTitle("更新")
                                        builder.setMessage("当前最新版本为" + data?.version + ",是否下载")
                                        // Cancel only closes the dialog.
                                        builder.setNegativeButton(R.string.cancel){
                                            _,_ ->
                                            // Cancel
                                        }
                                        // Confirming opens the returned url with ACTION_VIEW.
                                        builder.setPositiveButton(R.string.ok){
                                            _,_ ->
                                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data?.url)))
                                        }
                                        builder.show()
                                    }
                                },
                                onError = { error ->
                                    if (interlude.isShowing)
                                        interlude.dismiss()
                                    error.printStackTrace()
                                }
                        )
            }
            R.id.privacyLayout -> {
                startActivity<PrivacyActivity>()
            }
            R.id.modifyPWDLayout -> {
                startActivity<ModifyPWDActivity>()
            }
            R.id.downloadOxford -> {
                // Only shows a notice; nothing is downloaded.
                Toast.makeText(this,"暂无Oxford Phonics Android版，尽情期待",Toast.LENGTH_SHORT).show()
            }
        }
    }
}
