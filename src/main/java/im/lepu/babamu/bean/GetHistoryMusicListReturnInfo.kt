/*
 * Pairs a createTime string with a read-only historyRecordList of Music entries.
 */
package im.lepu.babamu.bean

data class GetHistoryMusicListReturnInfo(
        val createTime: String,
        val historyRecordList: List<Music>
)
