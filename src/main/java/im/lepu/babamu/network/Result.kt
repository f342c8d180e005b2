/*
 * Wraps a server reply whose returnValue code decides what happens next. Code 1 passes data to the
 * caller's success callback. Other codes either show the error text as a short Toast on the
 * application context or go to a callback, depending on which handler is called. The handlers
 * differ in how they treat code 0 and the two suppressed messages.
 */
package im.lepu.babamu.network

import android.widget.Toast
import im.lepu.babamu.App

data class Result<T>(
        val returnValue: Int,
        val error: String,
        val data: T?
) {

    /**
     * 通用请求处理
     * @param onCorrectCallback 请求成功后的回调
     */
    fun handleNoDataResult(onCorrectCallback: () -> Unit) {
        // Only code 1 counts as success. Every other code, including 0, falls to the error branch,
        // and the callback is never called.
        when (returnValue) {
            1 -> onCorrectCallback()
            else -> {
                // These two exact error messages are dropped silently; any other error text, even
                // an empty one, is toasted.
                if (error != "无数据" && error != "用户不存在或账号被封停") {
                    Toast.makeText(App.INSTANCE, error, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * 通用请求处理
     * @param onCorrectCallback 请求成功后的回调
     */
    fun handleResult(onCorrectCallback: (T?) -> Unit) {
        when (returnValue) {
            1 -> onCorrectCallback(data)
            else -> {
                if (error != "无数据" && error != "用户不存在或账号被封停") {
                    Toast.makeText(App.INSTANCE, error, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * 通用请求处理,包括无数据的情况
     * @param onCorrectCallback 有数据，请求成功后的回调
     * @param onEmptyDataCallback   无数据时的回调
     */
    fun handleResult(onCorrectCallback: (T?) -> Unit, onEmptyDataCallback: (() -> Unit)?) {
        when (returnValue) {
            1 -> onCorrectCallback(data)
            // Here 0 means an empty result: it shows no Toast, and a null callback makes it a
            // no-op. Unlike the other handlers, every other non-1 code is toasted with no message
            // filtering.
            0 -> onEmptyDataCallback?.invoke()
            else -> Toast.makeText(App.INSTANCE, error, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * 通用请求处理,包括错误返回
     * @param onCorrectCallback 有数据，请求成功后的回调
     * @param onErrorCallback   请求出错时的回调 function(code:Int,error:String)
     */
    fun handleResultWithError(onCorrectCallback: (T?) -> Unit, onErrorCallback: ((Int, String) -> Unit)? = null) {
        // No Toast is shown here, so with the default null onErrorCallback a failed reply is
        // ignored.
        when (returnValue) {
            1 -> onCorrectCallback(data)
            else -> onErrorCallback?.invoke(returnValue, error)
        }
    }
}
