/*
 * Open serializable base holding the letters value that sort models share.
 */
package im.lepu.babamu.bean

import java.io.Serializable

open class SortModelBase(
        open val letters:String )
    : Serializable
