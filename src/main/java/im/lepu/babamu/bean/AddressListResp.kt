/*
 * Holds three nullable lists, null until assigned, so readers must null-check.
 */
package im.lepu.babamu.bean

class AddressListResp {
    /** 老师 */
    var teachers: List<Contacts>? = null
    /** 朋友 */
    var friends: List<Contacts>? = null
    /** 群 */
    var groups: List<AddressGroup>? = null
}
