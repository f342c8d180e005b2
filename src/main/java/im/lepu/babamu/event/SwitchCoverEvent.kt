package im.lepu.babamu.event

/*
* 切换封面
* */
class SwitchCoverEvent
