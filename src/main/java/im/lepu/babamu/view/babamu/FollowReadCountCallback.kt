/*
 * Callback for the follow-read count reply. When handleResult passes non-null data, it asks the
 * activity to show its finish tip with unReadCount.
 */
package im.lepu.babamu.view.babamu

import im.lepu.babamu.bean.FollowReadCountResp
import im.lepu.babamu.network.Result

class FollowReadCountCallback(private val activity: ReadPictureBookActivity) : (Result<FollowReadCountResp>) -> Unit {

    override fun invoke(result: Result<FollowReadCountResp>) {
        result.handleResult { data ->

            data?.run {
                activity.finishTipDialog(data.unReadCount)
            }
        }
    }
}
