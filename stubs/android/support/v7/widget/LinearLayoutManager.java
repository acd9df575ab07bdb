// Stand-in for the Android support library's LinearLayoutManager (not served by any registry
// here): scrolls the stand-in RecyclerView's vertical list and reports which rows are in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        View row = recyclerView == null ? null : recyclerView.getRow(position);
        if (row != null)
            recyclerView.scrollTo(0, row.getTop());
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++) {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
