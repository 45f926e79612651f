/*
 * Flattens up to two sources into one row table for a RecyclerView: the rows of each added header
 * group, then the main data sorted into letter groups, each group led by an index row. Each Row
 * records its type, group name, side-bar letter and position in its source list, and every adapter
 * method reads that table. The table is rebuilt on construction and on every full
 * notifyDataSetChanged, which both reset and addHeaderAdapter send. Group letters come from the
 * first character of each item's name, and Han characters are placed by comparing them with a
 * Chinese collator.
 */
package com.nt.view.indexlist.adapter;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nt.bean.ContactsInfo;
import com.nt.view.indexlist.listener.OnItemClickListener;
import com.nt.view.indexlist.listener.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 按首字母（汉字取拼音首字母）分组的列表适配器：每组前面一行索引，顶部可加固定条目组
 * （IndexHeaderFooterAdapter）。联系人按姓名分组，A-Z之后是“#”（其他字符）。
 * 条目点击回调的position是条目在传入列表中的下标。
 */
public abstract class IndexStickyViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header groups use the types from TYPE_HEADER upwards, one per added adapter, so every group
     * gets its own view type.
     */
    public static final int TYPE_INDEX = 0;
    private static final int TYPE_CONTENT = 1;
    private static final int TYPE_HEADER = 2;
    /**
     * Boundary letters tried for Han characters; I, U and V are absent, so a Han character is
     * never placed under them, though Latin names can be.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
    private static final String OTHER = "#";

    /**
     * Created on first use and shared by all instances.
     */
    private static Comparator<Object> sCollator;

    private List<T> mDatas;
    private final List<IndexHeaderFooterAdapter> mHeaderAdapters = new ArrayList<>();
    private final List<Row> mRows = new ArrayList<>();
    private OnItemClickListener<T> mOnItemClickListener;
    private OnItemLongClickListener<T> mOnItemLongClickListener;

    public IndexStickyViewAdapter(List<T> datas) {
        mDatas = datas;
        // Only onChanged is overridden, so only notifyDataSetChanged rebuilds the rows; range
        // notifications such as item inserts leave the table unchanged.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                buildRows();
            }
        });
        buildRows();
    }

    public abstract RecyclerView.ViewHolder onCreateIndexViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindIndexViewHolder(RecyclerView.ViewHolder holder, int indexPosition, String indexName);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int contentPosition, T entity);

    /**
     * 换一组数据并刷新
     */
    public void reset(List<T> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        mOnItemLongClickListener = listener;
    }

    /**
     * 由IndexStickyView调用：在内容前面加一组固定条目
     */
    public void addHeaderAdapter(IndexHeaderFooterAdapter headerAdapter) {
        mHeaderAdapters.add(headerAdapter);
        notifyDataSetChanged();
    }

    /**
     * position所在分组的索引行文字（固定条目组没有索引行时为null）
     */
    public String getIndexName(int position) {
        // Every row carries its group's name, so this works for content rows too; it returns null
        // when out of range and for header groups without a name.
        return position >= 0 && position < mRows.size() ? mRows.get(position).indexName : null;
    }

    /**
     * 索引行在右侧索引栏上的字，其他行为null
     */
    public String getIndexValue(int position) {
        // Expects a valid position; only index rows return a value, and it may still be null or
        // empty for a header group.
        Row row = mRows.get(position);
        return row.type == TYPE_INDEX ? row.indexValue : null;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_INDEX) {
            return onCreateIndexViewHolder(parent);
        } else if (viewType == TYPE_CONTENT) {
            return onCreateContentViewHolder(parent);
        }
        // Maps a header view type back to its adapter; for example type 3 is the second added
        // group.
        return mHeaderAdapters.get(viewType - TYPE_HEADER).onCreateViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Row row = mRows.get(position);
        if (row.type == TYPE_INDEX) {
            onBindIndexViewHolder(holder, position, row.indexName);
            // Clears any listeners and turns off clickable and long-clickable, so index rows react
            // to neither tap nor long press.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setClickable(false);
            holder.itemView.setLongClickable(false);
        } else if (row.type == TYPE_CONTENT) {
            final T entity = mDatas.get(row.dataPosition);
            onBindContentViewHolder(holder, row.dataPosition, entity);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Reports the item's index in the list given to the adapter, not its
                        // adapter position; the entity is the one captured at bind time.
                        mOnItemClickListener.onItemClick(v, row.dataPosition, entity);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onItemLongClick(v, row.dataPosition, entity);
                        // Consumes the long press only when a listener is set; otherwise it
                        // returns false, leaving the press unhandled.
                        return true;
                    }
                    return false;
                }
            });
        } else {
            final IndexHeaderFooterAdapter headerAdapter = mHeaderAdapters.get(row.type - TYPE_HEADER);
            final Object item = headerAdapter.datas.get(row.dataPosition);
            headerAdapter.onBindViewHolder(holder, row.dataPosition, item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (headerAdapter.onItemClickListener != null) {
                        headerAdapter.onItemClickListener.onItemClick(v, row.dataPosition, item);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setLongClickable(false);
        }
    }

    /**
     * 行表：固定条目组在前，然后按字母分组的内容
     */
    private void buildRows() {
        mRows.clear();
        // Header groups come first, in the order they were added; the index row appears only when
        // indexName is not null, and its side-bar value is indexValue.
        for (int i = 0; i < mHeaderAdapters.size(); i++) {
            IndexHeaderFooterAdapter headerAdapter = mHeaderAdapters.get(i);
            if (headerAdapter.indexName != null) {
                mRows.add(new Row(TYPE_INDEX, headerAdapter.indexName, headerAdapter.indexValue, -1));
            }
            int size = headerAdapter.datas == null ? 0 : headerAdapter.datas.size();
            for (int j = 0; j < size; j++) {
                mRows.add(new Row(TYPE_HEADER + i, headerAdapter.indexName, null, j));
            }
        }
        if (mDatas == null) {
            return;
        }
        // Computes each item's letter once, so the sort does not call the collator on every
        // comparison.
        final List<String> letters = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < mDatas.size(); i++) {
            letters.add(getLetter(mDatas.get(i)));
            order.add(i);
        }
        // 稳定排序：同一字母内保持原来的顺序
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return letterOrder(letters.get(a)) - letterOrder(letters.get(b));
            }
        });
        String last = null;
        // Walks the sorted order and opens a new index row whenever the letter changes. Example:
        // items "Bob", "amy", "7", "Ann" get B, A, #, A and give rows: index A, item 1, item 3,
        // index B, item 0, index #, item 2.
        for (int i : order) {
            String letter = letters.get(i);
            if (!letter.equals(last)) {
                mRows.add(new Row(TYPE_INDEX, letter, letter, -1));
                last = letter;
            }
            mRows.add(new Row(TYPE_CONTENT, letter, null, i));
        }
    }

    /**
     * Sorts A to Z by alphabet position, and anything else, in practice "#", last as 26.
     */
    private static int letterOrder(String letter) {
        int i = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
        return i < 0 ? 26 : i;
    }

    /**
     * 分组字母：联系人取姓名首字，字母取大写，汉字取拼音首字母，其他为“#”
     */
    private static String getLetter(Object entity) {
        // ContactsInfo items are grouped by getfName; any other type by its String.valueOf text.
        String name = entity instanceof ContactsInfo ? ((ContactsInfo) entity).getfName() : String.valueOf(entity);
        if (name == null || name.trim().length() == 0) {
            return OTHER;
        }
        // Uses the first non-space character; Latin letters are upper-cased directly.
        char c = name.trim().charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        // Only characters in the CJK Unified Ideographs block are passed to the collator; other
        // scripts and digits go to "#".
        if (c < 0x4E00 || c > 0x9FFF) {
            return OTHER;
        }
        // 中文排序规则里每个拼音首字母前有一个边界符（U+FDD0加字母）
        Comparator<Object> collator = getCollator();
        String hanzi = String.valueOf(c);
        // Walks the letters from the end and returns the first boundary that the character sorts
        // at or after; a character between the B and C boundaries fails at C and matches at B.
        for (int i = LETTERS.length() - 1; i >= 0; i--) {
            if (collator.compare(hanzi, "\uFDD0" + LETTERS.charAt(i)) >= 0) {
                return String.valueOf(LETTERS.charAt(i));
            }
        }
        return OTHER;
    }

    /**
     * synchronized so concurrent first calls create only one collator; ICU is used from API 24 (N)
     * and java.text before that, and both implement Comparator<Object>.
     */
    private static synchronized Comparator<Object> getCollator() {
        if (sCollator == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sCollator = android.icu.text.Collator.getInstance(Locale.CHINA);
            } else {
                sCollator = java.text.Collator.getInstance(Locale.CHINA);
            }
        }
        return sCollator;
    }

    /**
     * One row of the list; dataPosition indexes the main list for content rows or the group's
     * datas for header rows, and is -1 for index rows.
     */
    private static class Row {
        final int type;
        final String indexName;
        final String indexValue;
        final int dataPosition;

        Row(int type, String indexName, String indexValue, int dataPosition) {
            this.type = type;
            this.indexName = indexName;
            this.indexValue = indexValue;
            this.dataPosition = dataPosition;
        }
    }
}
