// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which no registry serves:
// only the members this app calls.
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an IndexableLayout: it shows them sorted by pinyin under letter title rows. The
 * subclass makes and binds the title rows and the item rows.
 */
public abstract class IndexableAdapter<T extends IndexableEntity> {

    private List<T> mDatas = new ArrayList<>();
    private IndexableLayout mLayout;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    /** Replaces the items (null means none). */
    public void setDatas(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : new ArrayList<>(datas);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (mLayout != null) {
            mLayout.refresh();
        }
    }

    List<T> items() {
        return mDatas;
    }

    void attach(IndexableLayout layout) {
        mLayout = layout;
    }
}
