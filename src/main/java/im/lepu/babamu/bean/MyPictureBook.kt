/*
 * Carries one picture book's fields and lets Android pass it between components by flattening it
 * into a Parcel and rebuilding it.
 */
package im.lepu.babamu.bean

import android.os.Parcel
import android.os.Parcelable

data class MyPictureBook(val pictureBookId:Int,val title:String,val description:String,val cover:String,val unLockStatus:Int,val homeworkSign:Int,val classId:Int) :
     Parcelable
{
    // Reads fields in the exact order writeToParcel writes them, and a null string becomes empty
    // text.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    // Any change to this field order needs the same change in the Parcel constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pictureBookId)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(cover)
        parcel.writeInt(unLockStatus)
        parcel.writeInt(homeworkSign)
        parcel.writeInt(classId)
    }

    override fun describeContents(): Int {
        return 0
    }

    // The platform uses this creator to rebuild single instances and typed arrays.
    companion object CREATOR : Parcelable.Creator<MyPictureBook> {
        override fun createFromParcel(parcel: Parcel): MyPictureBook {
            return MyPictureBook(parcel)
        }

        override fun newArray(size: Int): Array<MyPictureBook?> {
            return arrayOfNulls(size)
        }
    }

}
