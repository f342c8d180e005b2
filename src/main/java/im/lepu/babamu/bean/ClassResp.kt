/*
 * Holds the same three values as ClassListItem, but classId is a String here.
 */
package im.lepu.babamu.bean

data class ClassResp(
    val classId: String,
    val number: String,
    val name: String
)
