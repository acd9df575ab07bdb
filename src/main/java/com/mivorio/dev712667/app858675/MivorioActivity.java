package com.mivorio.dev712667.app858675;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, shows the title in the action bar, hands
 * the toolbar colours to the screen once it is built, and offers Up navigation to a parent screen
 * when one can be reached.
 */
public abstract class MivorioActivity extends Activity {
    /**
     * Delay before the screen is asked to load its ad a second time.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 5000L;

    /**
     * Built with the activity on the main thread, so the delayed ad load runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached: a parent is one of the class names the
     * screen lists in getParentClassNamesArray() that this app declares as an activity.
     */
    public static class ParentReachability {
        public ParentReachability() {
        }

        /**
         * The name tells which parent the screen was built for; this app ships the one kind, so
         * every listed parent that the app declares counts.
         */
        boolean isReachable(Activity activity, String name) {
            // The activity must be a MivorioActivity; any other kind fails the cast.
            return findParent((MivorioActivity) activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    try {
                        // Names are tried in list order and the first this app declares wins; an
                        // undeclared name throws NameNotFoundException.
                        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                                new android.content.ComponentName(activity, className), 0);
                        if (info != null) {
                            return className;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared here: try the next one
                    }
                }
            }
            // Null when the list is null or empty, or when no name in it is declared.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is used.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A hidden toolbar gets no Up button, even when a parent is reachable.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's own views exist now, so it can colour them like the toolbar.
        int primaryColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // A toolbar_theme that resolves to 0 gives no foreground colour, passed as -1.
        int foregroundColor = (toolbarTheme != 0)
                ? ThemeUtils.getContrastColor(ThemeUtils.getThemeTarget(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(primaryColor, foregroundColor);

        // Posted once per screen and removed in onDestroy, so it never runs after the screen is
        // gone.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their own menu first and then hand it here; the base adds no items of
     * its own, so the flag for them changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts only when a parent is reachable, so findParent returns a name here.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            String parent = ParentReachability.findParent(this);
            Intent intent = new Intent().setClassName(this, parent);
            // CLEAR_TOP brings an existing parent in the task to the front and closes the screens
            // above it; this one then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once, a few seconds after the screen is built, to load its ad again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens mark a configuration change here; what they return is kept across it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework keeps what is returned here across the change; the screen gets it back
        // from getLastNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * primaryColor is the toolbar colour and foregroundColor the colour of its text; -1 means
     * none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        // The simple name, without the package.
        return getClass().getSimpleName();
    }
}
