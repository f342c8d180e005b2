/*
 * Holds a phone contact and exposes its name as the index field, so setting the index field
 * overwrites the name and reading it returns the name.
 */
package im.lepu.babamu.bean

import me.yokeyword.indexablerv.IndexableEntity

data class PhoneContacts(var name: String,
                         var number: String,
                         var avatar: String?,
                         var baBaMuInfo: PhoneContactsBaBaMuInfo = PhoneContactsBaBaMuInfo()) : IndexableEntity {


    override fun setFieldIndexBy(indexField: String) {
        this.name = indexField
    }

    /**
     * The pinyin value is discarded; nothing stores it.
     */
    override fun setFieldPinyinIndexBy(pinyin: String?) {
    }

    override fun getFieldIndexBy(): String? {
        return this.name
    }
}
