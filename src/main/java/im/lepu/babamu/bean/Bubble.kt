/*
 * Carries one bubble of a picture book page between Android components as a Parcelable.
 * writeToParcel writes the ten fields in declaration order, and the Parcel constructor reads them
 * back in that same order. The CREATOR companion is what the framework calls to rebuild a Bubble
 * or an array of them.
 */
package im.lepu.babamu.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 绘本页上的气泡；位置和大小是占页面宽高的比例
 */
data class Bubble(
    val bubbleId: Int,
    val width: Float,
    val height: Float,
    val xCoordinate: Float,
    val yCoordinate: Float,
    /** 资源类型 1图片 2音频 3视频 4pdf */
    val fileType: Int,
    val file: String,
    /** 1已跟读 */
    val isRead: Int,
    /** 有声书的资源类型 */
    val bubbleType: Int,
    /** 跟读录音地址 */
    val recording: String
) : Parcelable {
    /**
     * Reads must match the write order exactly; swapping, say, width and height would put the
     * values in the wrong fields without any error. A null string reads back as "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(bubbleId)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
        parcel.writeFloat(xCoordinate)
        parcel.writeFloat(yCoordinate)
        parcel.writeInt(fileType)
        parcel.writeString(file)
        parcel.writeInt(isRead)
        parcel.writeInt(bubbleType)
        parcel.writeString(recording)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Bubble> {
        override fun createFromParcel(parcel: Parcel): Bubble {
            return Bubble(parcel)
        }

        override fun newArray(size: Int): Array<Bubble?> {
            return arrayOfNulls(size)
        }
    }
}
