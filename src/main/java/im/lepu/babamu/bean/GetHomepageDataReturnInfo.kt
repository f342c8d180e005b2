/*
 * Groups four non-null lists of BannerAdListItem, PlayListItem, UserPictureBookListItem and
 * ClassListItem, compared by value.
 */
package im.lepu.babamu.bean

data class GetHomepageDataReturnInfo(
        val bannerAdList: List<BannerAdListItem>,
        val playList: List<PlayListItem>,
        val userPictureBookList: List<UserPictureBookListItem>,
        val classList: List<ClassListItem>
)
