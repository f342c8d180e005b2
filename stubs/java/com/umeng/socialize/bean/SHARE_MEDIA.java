// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves:
// only the members this app calls.
package com.umeng.socialize.bean;

/** The share targets the app offers. */
public enum SHARE_MEDIA {
    /**
     * Umeng's enum has many more platforms.
     */
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA
}
