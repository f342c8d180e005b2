package im.lepu.babamu.event

//删除评论
class DelCommentEvent(val pid: Int) {
}
