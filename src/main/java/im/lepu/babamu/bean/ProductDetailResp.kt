/*
 * Carries one product's detail, including the viewer's favorite, like and comment values and its
 * page list, as an Android Parcelable. writeToParcel writes the fields in a fixed order, and
 * CREATOR's Parcel constructor reads them back in that same order.
 */
package im.lepu.babamu.bean

import android.os.Parcel
import android.os.Parcelable

data class ProductDetailResp(
    val cover: String,
    val title: String,
    val description: String,
    val createTime: String,
    var isFavorite: Int,
    var isLike: Int,
    var likeCount: Int,
    val isComment: Int,
    var commentCount: Int,
    val commentId: Int,
    var commentContent: String,
    val commentTime: String,
    val commenterAvatar: String,
    val producterNickname: String,
    val producterAvatar: String,
    val bubblePages: List<Page>
) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes: four strings, six ints, five strings, then
     * the page list. Reordering either side shifts every later field. A null string or list fails
     * the !! with NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(Page)!!
    ) {
    }

    /**
     * This field order is the format that the Parcel constructor depends on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cover)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(createTime)
        parcel.writeInt(isFavorite)
        parcel.writeInt(isLike)
        parcel.writeInt(likeCount)
        parcel.writeInt(isComment)
        parcel.writeInt(commentCount)
        parcel.writeInt(commentId)
        parcel.writeString(commentContent)
        parcel.writeString(commentTime)
        parcel.writeString(commenterAvatar)
        parcel.writeString(producterNickname)
        parcel.writeString(producterAvatar)
        // Written as a typed list so createTypedArrayList can rebuild it through Page's creator.
        parcel.writeTypedList(bubblePages)
    }

    /**
     * Zero flags no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ProductDetailResp> {
        override fun createFromParcel(parcel: Parcel): ProductDetailResp {
            return ProductDetailResp(parcel)
        }

        /**
         * Returns an array of nulls, one slot for each requested element.
         */
        override fun newArray(size: Int): Array<ProductDetailResp?> {
            return arrayOfNulls(size)
        }
    }


}
