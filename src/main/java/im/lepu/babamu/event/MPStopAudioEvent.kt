package im.lepu.babamu.event

//播放事件
//停止播放音频
class MPStopAudioEvent
