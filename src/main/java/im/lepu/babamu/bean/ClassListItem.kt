/*
 * Immutable item holding an integer class id plus its number and name.
 */
package im.lepu.babamu.bean

data class ClassListItem(
    val classId: Int,
    val classNumber: String,
    val className: String
)
