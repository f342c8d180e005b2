/*
 * Submits the current product to the ranking list when clicked, using the stored user's token and
 * the activity's productId. When the reply's isReward is 1, it shows the reward description from
 * the DoneFollowReadResp. If a popup view was given, it also turns that popup's tvAddRank button
 * grey, sets it to the done label and gives it an empty click handler, so later clicks send no
 * request. A failed request prints its stack trace and shows a failure toast.
 */
package im.lepu.babamu.view.babamu

import android.view.View
import android.widget.TextView
import android.widget.Toast
import im.lepu.babamu.R
import im.lepu.babamu.bean.AddToRankingListReq
import im.lepu.babamu.bean.DoneFollowReadResp
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.bindThreadAndLifeCycle
import io.reactivex.rxkotlin.subscribeBy

class AddToRankingClickListener(
    private val activity: ReadPictureBookActivity,
    private val doneFollowReadResp: DoneFollowReadResp,
    private val popView: View?
)
    : View.OnClickListener {

    /**
     * If no user info is stored, the request is sent with an empty token.
     */
    override fun onClick(v: View?) {

        // 打榜
        ServiceManager.productService.addToRankingList(
            AddToRankingListReq(
                token = PreferenceUtil.getUserInfo()?.token ?: "",
                productId = activity.productId
            )
        )
            .bindThreadAndLifeCycle(activity)
            .subscribeBy(
                onNext = { result ->

                    if (result.data!!.isReward == 1) {
                        Toast.makeText(activity, doneFollowReadResp.rankingRewardDescription, Toast.LENGTH_SHORT).show()

                        // Any isReward value other than 1 leaves the popup unchanged and shows no
                        // toast.
                        if (popView != null) {

                            popView.findViewById<TextView>(R.id.tvAddRank).text = "已打榜"
                            popView.findViewById<TextView>(R.id.tvAddRank).setBackgroundDrawable(
                                activity.resources.getDrawable(R.drawable.gray_btn_bg))
                            popView.findViewById<TextView>(R.id.tvAddRank).setOnClickListener {

                            }
                        }
                    }
                },

                onError = {
                    it.printStackTrace()
                    Toast.makeText(activity, "打榜失败", Toast.LENGTH_SHORT).show()
                }
            )
    }
}
