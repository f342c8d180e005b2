/*
 * Serializable user row with nullable name, numeric ID, portrait and overridden letters.
 */
package im.lepu.babamu.bean

import java.io.Serializable

data class SortModelBlackUser(
        var name: String?,
        var userId: Int,
        var headPortrait: String,
        override var letters: String
) : Serializable, SortModelBase(letters)
