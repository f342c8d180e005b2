package im.lepu.babamu.bean

/**
 * 带气泡的绘本页，与 Page 同一结构
 */
typealias BubblePage = Page
