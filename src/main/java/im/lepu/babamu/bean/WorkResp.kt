/*
 * Pairs a homework time with picture book items, each tagged TITLE or CONTENT for a multi-item
 * adapter.
 */
package im.lepu.babamu.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class WorkResp(
    val homeworkTime: String,
    val pictureBooks: List<PictureBooksBean>
) {
    /**
     * Defaults to CONTENT; every field but isAdd is nullable and starts null.
     */
    class PictureBooksBean(override var itemType: Int = CONTENT) : MultiItemEntity {

        var homeworkPictureBookId: String? = null
        var cover: String? = null
        var title: String? = null
        var description: String? = null
        var ratio: String? = null
        var time: String? = null
        var isAdd: Boolean = false

        companion object {
            val TITLE = 0
            val CONTENT = 1
        }
    }

}
