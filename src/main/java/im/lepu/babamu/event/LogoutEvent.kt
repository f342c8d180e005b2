package im.lepu.babamu.event

//登录退出事件
class LogoutEvent {
}
