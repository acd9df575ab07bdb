// Stand-in for the Android support library's RecyclerView (not served by any registry here): a
// scrolling vertical list that shows one child view per adapter item, rebuilt on each change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Unlike the support library's RecyclerView, which is a plain ViewGroup, this one is a ScrollView
 * whose only child is the row layout. getChildAt(0) therefore returns that layout, not the first
 * row.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout content;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        rebuild();
    }

    /** Replaces the adapter; the old rows are dropped in either case, so the flag changes nothing. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layoutManager != null)
            layoutManager.recyclerView = this;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        content.removeAllViews();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type is always 0, and a holder is created and bound for every item. The
            // support library asks getItemViewType, binds only the rows it lays out, and reuses
            // holders.
            ViewHolder holder = adapter.onCreateViewHolder(content, 0);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            content.addView(holder.itemView);
        }
    }

    View getRow(int position) {
        return position >= 0 && position < content.getChildCount() ? content.getChildAt(position) : null;
    }

    int getRowCount() {
        return content.getChildCount();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.rebuild();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
