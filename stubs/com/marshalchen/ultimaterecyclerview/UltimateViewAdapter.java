// Stand-in for com.marshalchen.ultimaterecyclerview.UltimateViewAdapter (UltimateRecyclerView library).
package com.marshalchen.ultimaterecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter whose subclasses give the item count and row views without a view type. The
 * library's version can add a header and a load-more footer around the items; this stand-in adds
 * neither, so getViewHolder (which wraps those views) and generateHeaderId (for sticky headers)
 * are only declared for subclasses to implement.
 */
public abstract class UltimateViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract VH getViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract int getAdapterItemCount();

    public abstract long generateHeaderId(int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        return getAdapterItemCount();
    }
}
