/*
 * Serializable province and city pair that overrides the base letters value.
 */
package im.lepu.babamu.bean

import java.io.Serializable

data class SortModelCity(
        val province: String,
        val city: String,
        override var letters: String
) : Serializable, SortModelBase(letters)
