// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves:
// only the members this app calls.
package com.umeng.socialize.media;

/** A web page to share: its URL, title and description; the thumbnail is accepted and ignored. */
public class UMWeb {

    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Umeng's UMWeb keeps this thumbnail for the share; this stub drops it.
     */
    public void setThumb(UMImage thumb) {
    }
}
