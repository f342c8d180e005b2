/*
 * Immutable pair of a token and a newWordId, compared by value.
 */
package im.lepu.babamu.bean

data class DeleteNewWordReq(val token: String, val newWordId: Int)
