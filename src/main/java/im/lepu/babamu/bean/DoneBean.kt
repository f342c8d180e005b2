/*
 * Completion entry with user details, title, completion id, isDone as Int, doneRatio as String.
 */
package im.lepu.babamu.bean

data class DoneBean(val nickname: String, val avatar: String, val title: String, val isDone: Int, val completionId: Int, val doneRatio: String)
