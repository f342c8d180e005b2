package im.lepu.babamu.view.discover

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONObject

/**
 * 分享卡片消息: a page (book, work or song) shared into a chat, carried as JSON. extra is the
 * digest shown in the conversation list, e.g. "[作品分享]".
 */
@MessageTag("BBM:ShareUrlMsg")
class ShareUrlMessage(data: ByteArray?) : MessageContent() {
    var title: String? = null
    var content: String? = null
    var url: String? = null
    var imageUrl: String? = null
    var extra: String? = null

    init {
        data?.let {
            val json = JSONObject(String(it))
            title = json.optString("title")
            content = json.optString("content")
            url = json.optString("url")
            imageUrl = json.optString("imageUrl")
            extra = json.optString("extra")
        }
    }

    override fun encode(): ByteArray = JSONObject()
            .put("title", title)
            .put("content", content)
            .put("url", url)
            .put("imageUrl", imageUrl)
            .put("extra", extra)
            .toString().toByteArray()

    companion object {
        fun obtain(title: String?, content: String?, url: String?, imageUrl: String?, extra: String?) =
                ShareUrlMessage(null).also {
                    it.title = title
                    it.content = content
                    it.url = url
                    it.imageUrl = imageUrl
                    it.extra = extra
                }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareUrlMessage> {
            override fun createFromParcel(source: Parcel) = ShareUrlMessage(source.createByteArray())
            override fun newArray(size: Int) = arrayOfNulls<ShareUrlMessage>(size)
        }
    }
}
