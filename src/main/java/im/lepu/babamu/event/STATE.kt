package im.lepu.babamu.event

//播放状态
enum class STATE {
    /**
     * Values carried by MPPlayerStateEvent, whose mutable state field holds one.
     */
    IDLE,//空闲状态
    PREPARING,//播放渠道准备中
    PLAYING,//正在播放
    PAUSED,//暂停
    TIMER_DONE,
}
