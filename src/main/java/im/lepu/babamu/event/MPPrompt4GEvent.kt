package im.lepu.babamu.event

//音频从 Wifi 切换到 4G 事件
data class MPPrompt4GEvent(
        val continueCallback: () -> Unit,
        val pauseCallback: () -> Unit)
