// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which no registry serves:
// only the members this app calls. Kotlin, because the app overrides itemType as a var property.
package com.chad.library.adapter.base.entity

/** An item of a BaseMultiItemQuickAdapter: its type picks the row layout. */
interface MultiItemEntity {
    val itemType: Int
}
