/*
 * Immutable banner entry: an Int type plus picture, content, url and name strings, all non-null.
 */
package im.lepu.babamu.bean

data class GetBannerAdReturnInfo(
    val type: Int,
    val picture: String,
    val content: String,
    val url: String,
    val name: String
)
