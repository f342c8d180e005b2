package im.lepu.babamu.event

//点赞
class PraiseEvent(val pid: Int) {
}
