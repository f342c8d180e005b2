/*
 * Describes one page: its picture, URL, audio and bubble list. It implements Parcelable by hand so
 * a Page can be written to and rebuilt from a Parcel.
 */
package im.lepu.babamu.bean

import android.os.Parcel
import android.os.Parcelable

data class Page(
    val pageId: Int,
    var picture: String="",
    var pageUrl: String="",
    val bubbleCount: Int,
    val bubbles: List<Bubble>,
    val pageAudio: String=""
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null string becomes "",
     * and a null bubble list fails at the !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.createTypedArrayList(Bubble.CREATOR)!!,
        parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageId)
        parcel.writeString(picture)
        parcel.writeString(pageUrl)
        // bubbleCount is stored as its own value and is not taken from bubbles.size.
        parcel.writeInt(bubbleCount)
        // Bubble must be Parcelable, and the list is read back through Bubble.CREATOR.
        parcel.writeTypedList(bubbles)
        parcel.writeString(pageAudio)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through this static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page {
            return Page(parcel)
        }

        override fun newArray(size: Int): Array<Page?> {
            return arrayOfNulls(size)
        }
    }
}
