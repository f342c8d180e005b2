package im.lepu.babamu.bean

/**
 * 首页数据里的我的绘本，与 MyPictureBook 同一结构
 */
typealias UserPictureBookListItem = MyPictureBook
