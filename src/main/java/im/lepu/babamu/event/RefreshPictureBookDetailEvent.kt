package im.lepu.babamu.event

/*
* 刷新绘本详情页
* */
class RefreshPictureBookDetailEvent
