/*
 * Mutable profile record where every field is nullable and can be reassigned after construction.
 */
package im.lepu.babamu.bean

data class Info(
        var area: String?,
        var gender: Int?,
        var signature: String?,
        var noteName: String?,
        var nickName: String?,
        var headPortrait: String?,
        var userId: String?
)
