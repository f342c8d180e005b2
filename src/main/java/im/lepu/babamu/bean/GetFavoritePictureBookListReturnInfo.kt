/*
 * Pairs a createTime string with a MyPictureBook list; as a plain class, instances compare by
 * identity.
 */
package im.lepu.babamu.bean

class GetFavoritePictureBookListReturnInfo(
        val createTime: String,
        val favoriteList: List<MyPictureBook>
)
