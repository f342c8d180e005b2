/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: the
 * content of a message. The server carries it in its encode() form (JSON); a type is read back
 * through its @MessageTag registration and its public constructor taking those bytes.
 */
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The content as JSON bytes, as the server carries it. */
    public abstract byte[] encode();

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes encode(); a type's CREATOR reads it back with parcel.createByteArray(). */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }
}
