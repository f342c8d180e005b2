package im.lepu.babamu.event

//播放事件
data class MPBufferEvent(val percent: Double)
