/*
 * Mutable group entry; as a plain class it compares by identity.
 */
package im.lepu.babamu.bean

class AddressGroup (
    var groupId: Int,
    var name: String,
    var headProtrait: String
)
