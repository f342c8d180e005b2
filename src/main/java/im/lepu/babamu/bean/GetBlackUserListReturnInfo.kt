/*
 * Wraps a single non-null, read-only list of BlackUser entries.
 */
package im.lepu.babamu.bean

data class GetBlackUserListReturnInfo(
        val blackUsers : List<BlackUser>
)
