/*
 * Lets a song travel between components as a Parcelable: writeToParcel and the Parcel constructor
 * handle the six fields in one fixed order, and CREATOR rebuilds songs from a Parcel.
 */
package im.lepu.babamu.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 磨耳朵歌曲；isFavorite 1已收藏
 */
data class Music(
    val musicId: Int,
    val name: String,
    val cover: String,
    val file: String,
    val lyricFile: String,
    val isFavorite: Int = 0
) : Parcelable {
    /**
     * Order must match writeToParcel; isFavorite is always written, so its default of 0 never
     * applies here. Null strings come back as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(musicId)
        parcel.writeString(name)
        parcel.writeString(cover)
        parcel.writeString(file)
        parcel.writeString(lyricFile)
        parcel.writeInt(isFavorite)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Music> {
        override fun createFromParcel(parcel: Parcel): Music {
            return Music(parcel)
        }

        override fun newArray(size: Int): Array<Music?> {
            return arrayOfNulls(size)
        }
    }
}
