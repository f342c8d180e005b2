/*
 * Holds a token and a music id together as one mutable value.
 */
package im.lepu.babamu.bean

data class MusicIDRequest(
    var token:String,
    var musicId:Int
)
