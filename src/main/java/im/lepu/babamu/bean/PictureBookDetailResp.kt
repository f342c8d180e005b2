package im.lepu.babamu.bean

/**
 * 绘本详情：绘本信息、绘本页和作品榜单
 */
data class PictureBookDetailResp(
    val pictureBookDetail: PictureBookDetail,
    val pages: List<Page>,
    val productList: List<Product>
)
