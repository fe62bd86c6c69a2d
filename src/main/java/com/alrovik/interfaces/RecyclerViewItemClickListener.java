package com.alrovik.interfaces;

/** A list row's click with its position and item. */
public interface RecyclerViewItemClickListener {
    /**
     * data is untyped; each receiver casts it to the item type its adapter holds.
     */
    void onItemClick(int position, Object data);
}
