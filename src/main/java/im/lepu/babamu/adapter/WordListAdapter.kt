/*
 * Binds each WordResp to a row with its name and a toggle button whose label, background and text
 * colour depend on isMark. Taps on the button and on the play icon become child clicks, which the
 * owning screen handles through BaseQuickAdapter's child-click listener.
 */
package im.lepu.babamu.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import im.lepu.babamu.R
import im.lepu.babamu.bean.WordResp

import org.jetbrains.anko.textColor

class WordListAdapter(data: List<WordResp>?) : BaseQuickAdapter<WordResp, BaseViewHolder>(R.layout.item_words, data) {
    override fun convert(helper: BaseViewHolder?, item: WordResp?) {
        helper?.setText(R.id.tvName, item?.name)

        // A null item, or any isMark value other than 1, falls into the "add" state.
        if (item?.isMark == 1) {
            helper?.setText(R.id.tvFunc, "取消生词")
            helper?.setBackgroundRes(R.id.tvFunc, R.drawable.ds_med_btn)
            helper?.getView<TextView>(R.id.tvFunc)!!.textColor = mContext.resources.getColor(R.color.classNameBackground)
        } else {
            helper?.setText(R.id.tvFunc, "加入生词")
            helper?.setBackgroundRes(R.id.tvFunc, R.drawable.blue_med_btn)
            helper?.getView<TextView>(R.id.tvFunc)!!.textColor = mContext.resources.getColor(R.color.white)
        }

        helper?.addOnClickListener(R.id.tvFunc)
        helper?.addOnClickListener(R.id.ivPlay)
    }
}
