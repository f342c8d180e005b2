// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which no registry serves:
// only the members this app calls.
package me.yokeyword.indexablerv;

/** An item of an IndexableAdapter, sorted and grouped by the pinyin of its index field. */
public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    /** Told the pinyin worked out for getFieldIndexBy(). */
    void setFieldPinyinIndexBy(String pinyin);
}
