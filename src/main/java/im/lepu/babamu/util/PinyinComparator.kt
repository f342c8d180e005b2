/*
 * Sorts SortModelBase items by their letters field: "@" always comes first, "#" always comes last,
 * and all other values use plain string order.
 */
package im.lepu.babamu.util

import im.lepu.babamu.bean.SortModelBase

class PinyinComparator : Comparator<SortModelBase> {
    override fun compare(o1: SortModelBase,
                         o2: SortModelBase): Int {
        // "@" 排在最前，"#" 排在最后，其余按字母排序
        return if (o1.letters == o2.letters) {
            0
        } else if (o1.letters == "@" || o2.letters == "#") {
            -1
        } else if (o1.letters == "#" || o2.letters == "@") {
            1
        } else {
            o1.letters.compareTo(o2.letters)
        }

    }
}
