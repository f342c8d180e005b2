/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: the
 * callback of RongIM.sendMessage.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

    interface ISendMessageCallback {
        /** The message is about to go to the server. */
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
