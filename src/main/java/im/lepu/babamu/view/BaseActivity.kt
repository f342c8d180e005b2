/*
 * Base for the app's activities. It sets a white status bar, locks portrait orientation and
 * reports resume and pause to the Umeng analytics agent. It also offers a shared loading indicator
 * and the stored user info. Each instance listens on RxBus until it is destroyed. It finishes
 * itself on an ExitAppEvent, or on a CloseActivityEvent naming its own class.
 */
package im.lepu.babamu.view

import android.arch.lifecycle.Lifecycle
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.githang.statusbar.StatusBarCompat
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import com.twisty.interlude.lib.IndicatorType
import com.twisty.interlude.lib.Interlude
import com.umeng.analytics.MobclickAgent

import im.lepu.babamu.R
import im.lepu.babamu.bean.UserInfo
import im.lepu.babamu.event.CloseActivityEvent
import im.lepu.babamu.event.ExitAppEvent
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.RxBus

/**
 * activity顶级基类
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Uses the runtime class, so each subclass matches CloseActivityEvent by its own fully
     * qualified name, not BaseActivity's.
     */
    private val activityName: String by lazy {
        javaClass.name
    }

    /**
     * 从PreferenceUtil中取出userInfo
     */
    val userInfo: UserInfo? = PreferenceUtil.getUserInfo()

    /**
     * userInfo is read once, when the activity is constructed, so later changes to the preferences
     * are not seen here. JvmName avoids a clash with the property's generated getUserInfo getter.
     */
    @JvmName("userInfoOf")
    fun getUserInfo() = userInfo

    companion object {
        const val KEY_PRODUCT_LIST = "key_product_list"
        const val KEY_TIME = "key_time"
    }

    /**
     * Interlude加载提示组件
     */
    val interlude by lazy {
        // Created on first access. It uses the primary color and dims the screen behind it by 0.3.
        Interlude().apply {
            setIndicatorType(IndicatorType.BallClipRotatePulseIndicator)
            setIndicatorColorResource(R.color.colorPrimary)
            setDim(0.3f)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarCompat.setStatusBarColor(this, Color.WHITE)

        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // bindUntilEvent ends the subscription at ON_DESTROY, so destroyed activities stop
        // reacting to bus events.
        RxBus.toObservable().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe {
            when {
                it is ExitAppEvent -> finish()
                it is CloseActivityEvent && it.className == activityName -> finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this) //umengsdk
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this) //umengsdk
    }
}
