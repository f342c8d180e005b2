/*
 * Carries a picture book's cover, title and description with its ordered list of bubble pages.
 */
package im.lepu.babamu.bean

data class HomeworkPictureBookDetailResp(val cover: String,
                                         val title: String,
                                         val description: String,
                                         val bubblePages: List<BubblePage>)
