/*
 * Lets a ranking-list entry travel between components as a Parcelable; writeToParcel and the
 * Parcel constructor handle the six fields in one shared order, and CREATOR rebuilds entries from
 * a Parcel.
 */
package im.lepu.babamu.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 作品榜单中的作品；点赞数和评论数随本地事件更新
 */
data class Product(
    val productId: Int,
    val nickname: String,
    val avatar: String,
    val createTime: String,
    var likeCount: Int,
    var commentCount: Int
) : Parcelable {
    /**
     * Reads follow writeToParcel's order exactly; a null string comes back as "" so the non-null
     * fields still hold.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(productId)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeString(createTime)
        parcel.writeInt(likeCount)
        parcel.writeInt(commentCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
