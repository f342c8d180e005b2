package im.lepu.babamu.bean

/**
 * 首页数据里的播放列表，与 PlayList 同一结构
 */
typealias PlayListItem = PlayList
