package im.lepu.babamu.event

//退出应用事件
class ExitAppEvent {
}
