package im.lepu.babamu.bean

/**
 * @describe 设置好友备注名
 */

data class SetNoteNameReq(
        var token: String,
        var toUserId: String,
        var noteName: String
)
