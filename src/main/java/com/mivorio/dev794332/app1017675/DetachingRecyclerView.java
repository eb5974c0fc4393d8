/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list no
 * longer holds its adapter or the item views bound by it.
 */
package com.mivorio.dev794332.app1017675;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views; after reattaching,
        // the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
