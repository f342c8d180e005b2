/*
 * Submits homework for the current product when clicked, sending an empty token if no user info is
 * stored. The reply goes through handleResult, and only non-null data shows a toast. That toast is
 * a plain success message when isReward is 0, and otherwise a message that includes the reward
 * amount. If a popup was given, its tvPayHomework button then turns grey, shows the done label and
 * gets an empty click handler, so further clicks send nothing. A failed request prints its stack
 * trace and shows a failure toast.
 */
package im.lepu.babamu.view.babamu

import android.view.View
import android.widget.TextView
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.PayHomeworkReq
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import io.reactivex.rxkotlin.subscribeBy

class PayHomeworkClickListener(private val activity: ReadPictureBookActivity, private val popView: View?)
    : View.OnClickListener {

    override fun onClick(v: View?) {

        // 交作业
        ServiceManager.homeworkService.payHomework(
            PayHomeworkReq(
                token = PreferenceUtil.getUserInfo()?.token ?: "",
                productId = activity.productId
            )
        )
            .bindThreadAndLifeCycle(activity)
            .subscribeBy(
                onNext = { result ->
                    result.handleResult { data ->

                        data?.run {

                            // Any non-zero isReward, not just 1, takes the reward branch.
                            if (result.data!!.isReward == 0) {
                                Toast.makeText(activity, "交作业成功", Toast.LENGTH_SHORT).show()

                            } else {
                                Toast.makeText(activity, "交作业将累计${result.data!!.reward}存入巴巴姆钱包", Toast.LENGTH_SHORT).show()
                            }

                            // 改变交作业按钮状态和点击事件
                            if (popView != null) {

                                popView.findViewById<TextView>(R.id.tvPayHomework).text = "已交作业"
                                popView.findViewById<TextView>(R.id.tvPayHomework).setBackgroundDrawable(
                                    activity.resources.getDrawable(R.drawable.gray_btn_bg))
                                popView.findViewById<TextView>(R.id.tvPayHomework).setOnClickListener {

                                }
                            }
                        }
                    }
                },

                onError = {
                    it.printStackTrace()
                    Toast.makeText(activity, "交作业失败", Toast.LENGTH_SHORT).show()
                }
            )
    }
}
