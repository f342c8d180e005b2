/*
 * Picture book detail with its products and pages; all fields read-only.
 */
package im.lepu.babamu.bean

data class WorkDoneDetailResp(
        val pictureBookId: Int,
        val title: String,
        val cover: String,
        val description: String,
        val products: List<Product>,
        val pages: List<Page>
)
