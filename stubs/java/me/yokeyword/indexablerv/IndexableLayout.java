// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which no registry serves:
// only the members this app calls.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A RecyclerView that lists the header adapters' rows first, then the IndexableAdapter's items
 * sorted by the pinyin of getFieldIndexBy() and grouped under their initial letter ('#' for
 * anything that is not a letter, listed last).
 */
public class IndexableLayout extends FrameLayout {

    private static final int TYPE_TITLE = Integer.MAX_VALUE;
    private static final int TYPE_CONTENT = Integer.MAX_VALUE - 1;

    private final RecyclerView recyclerView;
    private final List<IndexableHeaderAdapter> headerAdapters = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final RowAdapter rowAdapter = new RowAdapter();
    private IndexableAdapter adapter;
    private int overlayColor;

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.setAdapter(rowAdapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        if (this.adapter != null) {
            this.adapter.attach(null);
        }
        this.adapter = adapter;
        adapter.attach(this);
        refresh();
    }

    /** Colour of the letter overlay. */
    public void setOverlayStyle_MaterialDesign(int color) {
        // Only stored: this stub draws no letter overlay and no side index bar, whereas the
        // library shows the touched letter in an overlay of this colour.
        overlayColor = color;
    }

    /** Adds the header's rows below those of the headers added before it. */
    public <T> void addHeaderAdapter(IndexableHeaderAdapter<T> headerAdapter) {
        if (headerAdapter == null || headerAdapters.contains(headerAdapter)) {
            return;
        }
        headerAdapters.add(headerAdapter);
        headerAdapter.attach(this);
        refresh();
    }

    public <T> void removeHeaderAdapter(IndexableHeaderAdapter<T> headerAdapter) {
        if (headerAdapter != null && headerAdapters.remove(headerAdapter)) {
            headerAdapter.attach(null);
            refresh();
        }
    }

    /** Rebuilds the rows from the adapters. */
    @SuppressWarnings("unchecked")
    void refresh() {
        rows.clear();
        for (IndexableHeaderAdapter header : headerAdapters) {
            if (header.indexTitle() != null) {
                rows.add(new Row(TYPE_TITLE, header.indexTitle(), null, null));
            }
            for (Object item : header.headerItems()) {
                rows.add(new Row(header.getItemViewType(), null, item, header));
            }
        }
        if (adapter != null) {
            List<Entry> entries = new ArrayList<>();
            for (Object item : adapter.items()) {
                IndexableEntity entity = (IndexableEntity) item;
                String pinyin = pinyinOf(entity.getFieldIndexBy());
                entity.setFieldPinyinIndexBy(pinyin);
                entries.add(new Entry(entity, pinyin));
            }
            Collections.sort(entries, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    boolean aOther = a.letter.equals("#");
                    boolean bOther = b.letter.equals("#");
                    if (aOther != bOther) return aOther ? 1 : -1;
                    int byLetter = a.letter.compareTo(b.letter);
                    return byLetter != 0 ? byLetter : a.pinyin.compareTo(b.pinyin);
                }
            });
            String letter = null;
            for (Entry entry : entries) {
                if (!entry.letter.equals(letter)) {
                    letter = entry.letter;
                    // Title rows here scroll away like any other row, while the library keeps the
                    // current letter's title pinned at the top.
                    rows.add(new Row(TYPE_TITLE, letter, null, null));
                }
                rows.add(new Row(TYPE_CONTENT, null, entry.entity, null));
            }
        }
        rowAdapter.notifyDataSetChanged();
    }

    private static final HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();

    static {
        PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Each Chinese character becomes its (first) pinyin, anything else stays, all lower case. */
    static String pinyinOf(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN_FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    private static final class Entry {
        final IndexableEntity entity;
        final String pinyin;
        final String letter;

        Entry(IndexableEntity entity, String pinyin) {
            this.entity = entity;
            this.pinyin = pinyin;
            char first = pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
            this.letter = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
        }
    }

    private static final class Row {
        final int type;
        final String title;
        final Object item;
        final IndexableHeaderAdapter header;

        Row(int type, String title, Object item, IndexableHeaderAdapter header) {
            this.type = type;
            this.title = title;
            this.item = item;
            this.header = header;
        }
    }

    private final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) {
                return adapter.onCreateTitleViewHolder(parent);
            }
            if (viewType == TYPE_CONTENT) {
                return adapter.onCreateContentViewHolder(parent);
            }
            for (IndexableHeaderAdapter header : headerAdapters) {
                if (header.getItemViewType() == viewType) {
                    return header.onCreateContentViewHolder(parent);
                }
            }
            throw new IllegalStateException("no header adapter for view type " + viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            if (row.type == TYPE_TITLE) {
                adapter.onBindTitleViewHolder(holder, row.title);
            } else if (row.type == TYPE_CONTENT) {
                adapter.onBindContentViewHolder(holder, (IndexableEntity) row.item);
            } else {
                row.header.onBindContentViewHolder(holder, row.item);
            }
        }
    }
}
