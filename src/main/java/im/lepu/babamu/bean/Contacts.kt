/*
 * Contact profile with all-nullable fields, made indexable for the indexablerv list; its index
 * text comes from the note name, else the nickname, and setting the index overwrites noteName
 * while pinyin is ignored.
 */
package im.lepu.babamu.bean

import me.yokeyword.indexablerv.IndexableEntity

class Contacts : IndexableEntity {

    var area: String? = null

    var avatar: String? = null

    var friendRelation: String? = null

    var gender: Int? = null

    var isAddBlackUser: Int? = null

    var nickname: String? = null

    var noteName: String? = null

    var signature: String? = null

    var userId: String? = null
    /**
     * Returns an empty string when both names are null, so never null.
     */
    override fun getFieldIndexBy(): String {
        return if (noteName != null) {
            noteName!!
        } else {
            nickname ?: ""
        }
    }

    override fun setFieldIndexBy(indexField: String?) {
        noteName = indexField
    }

    override fun setFieldPinyinIndexBy(pinyin: String?) {
    }

}
