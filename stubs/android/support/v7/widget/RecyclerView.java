// Stand-in for android.support.v7.widget.RecyclerView (Android recyclerview-v7 library).
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * A vertical list of an Adapter's items. It is a ListView underneath: the adapter is wrapped in a
 * ListAdapter that creates a ViewHolder for each new row view and binds it for each position, so
 * rows are laid out, scrolled and recycled by the ListView. Only vertical lists are laid out,
 * which is what the app's LinearLayoutManager asks for.
 */
public class RecyclerView extends ListView {
    private Adapter mAdapter;
    private HolderAdapter mHolderAdapter;
    private LayoutManager mLayout;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mHolderAdapter.notifyDataSetChanged();
        }
    };

    public RecyclerView(Context context) {
        super(context);
        init();
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A RecyclerView draws no dividers and no selector of its own; rows show their own states.
     */
    private void init() {
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The layout manager is stored but never read: rows are always a vertical list. RecyclerView
     * lays its rows out through its LayoutManager.
     */
    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    /**
     * A null adapter throws here, unlike RecyclerView, which accepts null and empties the list.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservable.unregisterObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.mObservable.registerObserver(mObserver);
        mHolderAdapter = new HolderAdapter(adapter);
        super.setAdapter(mHolderAdapter);
    }

    /**
     * Returns the adapter position of the row holding the given view, or -1 if it holds none.
     */
    public int getChildAdapterPosition(View child) {
        return getPositionForView(child);
    }

    /**
     * Shows an Adapter's items through ListView. Row views of view type 0 are recycled by the
     * ListView and keep their holder; rows of any other type are created each time, since a
     * ListView needs its number of view types up front.
     */
    private static class HolderAdapter extends BaseAdapter {
        private final Adapter mAdapter;
        private final Map<View, ViewHolder> mHolders = new HashMap<>();

        HolderAdapter(Adapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position) == 0 ? 0 : ITEM_VIEW_TYPE_IGNORE;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = mAdapter.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : mHolders.get(convertView);
            if (holder == null) {
                holder = mAdapter.onCreateViewHolder(parent, viewType);
                if (viewType == 0) {
                    mHolders.put(holder.itemView, holder);
                }
            }
            holder.mItemViewType = viewType;
            mAdapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        private final DataSetObservable mObservable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Makes every RecyclerView showing this adapter rebind its rows.
         */
        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int mItemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public static abstract class LayoutManager {
    }
}
