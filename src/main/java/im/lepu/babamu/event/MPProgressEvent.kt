package im.lepu.babamu.event

//播放进度的更新
//播放事件
data class MPProgressEvent(var progress: Int)
