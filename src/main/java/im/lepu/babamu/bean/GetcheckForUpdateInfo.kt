/*
 * Holds update-check data: a url, an integer version number and a version string.
 */
package im.lepu.babamu.bean

data class GetcheckForUpdateInfo(
    val url: String,
    val newVersionNo: Int,
    val version: String
)
