package im.lepu.babamu.event

//评论事件
class CommentEvent(val pid: Int, val content: String) {
}
