package im.lepu.babamu.bean

/**
 * Both fields are required: the login token and the Int id of the comment.
 */
data class CommentDelReq(
    /**
     * 请求参数	数据类型	说明
     * token,是	String	登录用户返回的token值
     * commentId,是	Int	评论的id
     */
    var token: String,
    var commentId: Int
)
