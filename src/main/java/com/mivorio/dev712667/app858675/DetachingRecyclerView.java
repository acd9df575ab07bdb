/*
 * A RecyclerView that gives up its adapter each time it is detached from the window, so the
 * detached view holds neither the adapter nor its item views.
 */
package com.mivorio.dev712667.app858675;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so after reattaching
        // nothing shows until an adapter is set again.
        swapAdapter(null, true);
    }
}
