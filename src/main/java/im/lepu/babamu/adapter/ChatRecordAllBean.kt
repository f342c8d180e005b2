/*
 * Holds one chat record entry (a type code, an id, a name, an avatar and a message) and lets
 * Android pass it between components through a Parcel.
 */
package im.lepu.babamu.adapter

import android.os.Parcel
import android.os.Parcelable

data class ChatRecordAllBean(val type: Int, val id: String, val name: String, val avatar: String, val msg: String) : Parcelable {
    /**
     * Reads the int first and then the four strings, in the same order writeToParcel writes them;
     * if that order changes in only one place, the fields get mixed up.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(avatar)
        dest.writeString(msg)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatRecordAllBean> = object : Parcelable.Creator<ChatRecordAllBean> {
            override fun createFromParcel(source: Parcel): ChatRecordAllBean = ChatRecordAllBean(source)

            override fun newArray(size: Int): Array<ChatRecordAllBean?> = arrayOfNulls(size)
        }
    }
}
