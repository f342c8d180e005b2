package im.lepu.babamu.event

//音频总时长事件
data class MPTotalDurationEvent(val duration: Int)
