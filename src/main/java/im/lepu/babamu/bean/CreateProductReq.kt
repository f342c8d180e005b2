/*
 * Pairs a token with a picture book id; both fields are mutable.
 */
package im.lepu.babamu.bean

data class CreateProductReq(var token: String, var pictureBookId: Int) {
}
