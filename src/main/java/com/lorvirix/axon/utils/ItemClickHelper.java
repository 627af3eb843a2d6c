/*
 * Turns taps on RecyclerView rows into item clicks and long clicks that carry the row's adapter
 * position. It does this by setting shared View listeners on each row as the row attaches to the
 * window. It also binds rows that are already attached whenever a listener is set. Helpers are
 * kept per RecyclerView in a static weak map, so repeated addTo calls reuse the live helper.
 */
package com.lorvirix.axon.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Item click and long click listeners for the rows of a RecyclerView.
 * One helper per RecyclerView: {@link #addTo(RecyclerView)} returns the one already attached.
 */
public class ItemClickHelper {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Both keys and values are weak, so the map keeps nothing alive. The helper lives as long as
     * its RecyclerView because the attach listener registered in the constructor holds it.
     */
    private static final Map<RecyclerView, WeakReference<ItemClickHelper>> HELPERS = new WeakHashMap<>();

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
                // The position is NO_POSITION when, for example, the row's item was removed before
                // the layout updated. Such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    return onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
                }
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                bind(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * Listeners are only set, never cleared. If a listener is later set to null, rows stay bound,
     * but the shared listener checks for null and does nothing.
     */
    private void bind(View view) {
        if (onItemClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (onItemLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }
    }

    private void bindAttachedChildren() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            bind(recyclerView.getChildAt(i));
        }
    }

    public static ItemClickHelper addTo(RecyclerView recyclerView) {
        WeakReference<ItemClickHelper> ref = HELPERS.get(recyclerView);
        ItemClickHelper helper = ref != null ? ref.get() : null;
        if (helper == null) {
            helper = new ItemClickHelper(recyclerView);
            HELPERS.put(recyclerView, new WeakReference<>(helper));
        }
        return helper;
    }

    public ItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // Rows already on screen will not attach again, so they must be bound here.
        bindAttachedChildren();
        return this;
    }

    public ItemClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        bindAttachedChildren();
        return this;
    }
}
