// Stand-in for the part of the Android support library's menu-item helper that the app reaches
// under its shortened name g: b starts a menu item's refresh spinner and a stops it.
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev712667.app858675.R;

public class g {
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
