package im.lepu.babamu.event

//取消点赞
class UnPraiseEvent(val pid: Int) {
}
