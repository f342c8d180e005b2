/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: a text
 * message, carried as {"content": text}.
 */
package io.rong.message;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
    private String content;

    private TextMessage() {
    }

    public TextMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("content");
        } catch (JSONException e) {
            content = "";
        }
    }

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public byte[] encode() {
        try {
            // Only the text goes into the JSON; the real TextMessage also carries fields such as
            // extra and the sender's user info, which this stub neither writes nor reads.
            return new JSONObject().put("content", content).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel source) {
            return new TextMessage(source.createByteArray());
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
