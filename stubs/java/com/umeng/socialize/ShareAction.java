// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves:
// only the members this app calls.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Hands a web page to Android as a text share (title, description and URL) through the share
 * chooser. The listener hears onStart, then onResult once the chooser took the page, or onError
 * when nothing could take it.
 */
public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The platform only reaches the listener: Umeng's ShareAction opens that platform's own share,
     * while this always opens Android's chooser, reports onResult as soon as it starts and never
     * calls onCancel.
     */
    public void share() {
        if (listener != null) listener.onStart(platform);
        StringBuilder text = new StringBuilder();
        if (web.getTitle() != null) text.append(web.getTitle()).append('\n');
        if (web.getDescription() != null) text.append(web.getDescription()).append('\n');
        text.append(web.toUrl());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(Intent.createChooser(send, web.getTitle()));
        } catch (ActivityNotFoundException e) {
            if (listener != null) listener.onError(platform, e);
            return;
        }
        if (listener != null) listener.onResult(platform);
    }
}
