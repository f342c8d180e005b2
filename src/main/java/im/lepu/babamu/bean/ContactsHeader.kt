/*
 * Mutable header entry with a type, name, target id, avatar and relation; the four-argument
 * constructor leaves relation as an empty string, and avatar may be null.
 */
package im.lepu.babamu.bean

class ContactsHeader {
    var name: String = ""
    var targetId: String = ""
    var type: Int = 0
    var avatar: String? = ""
    var relation: String = ""

    constructor(type: Int, avatar: String?, name: String, targetId: String) {
        this.type = type
        this.avatar = avatar
        this.name = name
        this.targetId = targetId
    }

    /**
     * The only constructor that sets relation.
     */
    constructor(type: Int, avatar: String?, name: String, targetId: String, relation: String) {
        this.type = type
        this.avatar = avatar
        this.name = name
        this.targetId = targetId
        this.relation = relation
    }
}
