/*
 * Binds each class to a list row: its number plus the 班 suffix is the label, and its name is the
 * detail text.
 */
package im.lepu.babamu.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import im.lepu.babamu.R
import im.lepu.babamu.bean.ClassResp

class ClassDetailListAdapter(data:List<ClassResp>?) : BaseQuickAdapter<ClassResp,BaseViewHolder>(R.layout.item_class_list_detail,data) {
    override fun convert(helper: BaseViewHolder?, item: ClassResp?) {
        helper?.setText(R.id.tv_class,"${item?.number}班")
        helper?.setText(R.id.tv_class_detail,item?.name)
    }
}
