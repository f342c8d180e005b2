/*
 * Immutable banner entry: an int type plus picture, content and url strings.
 */
package im.lepu.babamu.bean

data class BannerAdListItem(
    val type: Int,
    val picture: String,
    val content: String,
    val url: String
)
