package im.lepu.babamu.event

/*
* 刷新作品列表
* */
class RefreshWorkEvent {
}
