// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which no registry serves:
// only the members this app calls.
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows shown above the indexed items of an IndexableLayout, under the title indexTitle when it
 * is not null. index is the label of this block.
 */
public abstract class IndexableHeaderAdapter<T> {

    /**
     * Stored but never shown, because this stub has no side index bar; the library shows this
     * label in that bar.
     */
    private final String mIndex;
    private final String mIndexTitle;
    private final List<T> mDatas;
    private IndexableLayout mLayout;

    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        mIndex = index;
        mIndexTitle = indexTitle;
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    /** The view type of this adapter's rows; it tells them apart from other headers' rows. */
    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void notifyDataSetChanged() {
        if (mLayout != null) {
            mLayout.refresh();
        }
    }

    String index() {
        return mIndex;
    }

    String indexTitle() {
        return mIndexTitle;
    }

    List<T> headerItems() {
        return mDatas;
    }

    void attach(IndexableLayout layout) {
        mLayout = layout;
    }
}
