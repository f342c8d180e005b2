package im.lepu.babamu.event

import im.lepu.babamu.bean.Music

//音频播放器 当前播放音频改变
//播放事件
data class MPCurrentMusicEvent(val music: Music)
