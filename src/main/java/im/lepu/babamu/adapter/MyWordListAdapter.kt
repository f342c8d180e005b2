/*
 * Binds each saved word's name into an item_my_words row. It registers the play icon for child
 * clicks and the word layout for child long clicks, which BaseQuickAdapter forwards to its
 * item-child listeners.
 */
package im.lepu.babamu.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.GetMyNewWordsReturnInfo

class MyWordListAdapter(data: List<GetMyNewWordsReturnInfo>?):
    BaseQuickAdapter<GetMyNewWordsReturnInfo, BaseViewHolder>(R.layout.item_my_words, data) {
    override fun convert(helper: BaseViewHolder?, item: GetMyNewWordsReturnInfo?) {
        helper?.setText(R.id.name, item?.name)
        helper?.addOnClickListener(R.id.ivPlay)
        helper?.addOnLongClickListener(R.id.new_word_layout)

    }
}
