package im.lepu.babamu.event

import im.lepu.babamu.bean.Music

//下载事件
data class MPDownloadEvent(val music: Music, val state: DownloadState)
