package im.lepu.babamu.event

//关闭网络事件
class CloseNetEvent {
}
