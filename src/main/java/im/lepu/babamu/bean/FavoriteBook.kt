/*
 * Groups a list of Favorite entries under one createTime string.
 */
package im.lepu.babamu.bean

data class FavoriteBook(
    val createTime: String,
    val favoriteList: List<Favorite>
)
