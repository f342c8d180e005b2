/*
 * Groups a product list under one creation time; both fields can be reassigned.
 */
package im.lepu.babamu.bean

data class getMyProductsReturnInfo(
    var createTime: String,
    var productList: List<MyProduct>
)
