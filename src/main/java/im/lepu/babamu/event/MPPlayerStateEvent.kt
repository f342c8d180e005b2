package im.lepu.babamu.event

//音频播放状态更新事件
data class MPPlayerStateEvent(var state: STATE)
