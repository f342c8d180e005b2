/*
 * Immutable value holding one picture book's identifiers, display text and integer status flags.
 */
package im.lepu.babamu.bean

/**
 * Data class equality compares all seven fields.
 */
data class HistoryRecord(val pictureBookId: Int,
                         val cover: String,
                         val title: String,
                         val description: String,
                         val unLockStatus: Int,
                         val homeworkSign: Int,
                         val classId: Int)
