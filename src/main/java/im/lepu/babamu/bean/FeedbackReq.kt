/*
 * Immutable data class holding a token, content text and a list of picture strings.
 */
package im.lepu.babamu.bean

data class FeedbackReq (
        val token: String,
        val content: String,
        val pictures: List<String>
)
