package com.mivorio.dev712667.app858675;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Test helper: opens a screen in its host, with every track 1 s long, and works it as a user
 * would; each step then runs what the app started.
 */
final class Screen<T extends Activity> {
    final Host host = new Host().bindable();
    final ActivityController<T> controller;
    T activity;

    Screen(Class<T> type) throws Exception {
        // Every source reports a 1000 ms duration and no preparation delay. This is set before
        // setup so the screen's first players see it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        host.run();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    /** The row views of the list, in order. */
    ViewGroup rows() {
        // The single child is the row container inside this build's RecyclerView, so the rows are
        // its children.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    void tap(View view) throws Exception {
        view.performClick();
        host.run();
    }

    void tap(int id) throws Exception {
        tap(activity.findViewById(id));
    }

    /** Builds the row's context menu and picks the item of the given group, if it has one. */
    boolean choose(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first item of the group is picked; when none matches, the host is not
                // run.
                activity.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }

    /**
     * The screen's managed dialog as the framework shows it: prepared on every show, which
     * Robolectric's showDialog does only when it first creates the dialog.
     */
    Dialog dialog(int id) throws Exception {
        Dialog dialog = shadowOf(activity).getDialogById(id);
        // onPrepareDialog is protected on Activity, so it is called by reflection.
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(activity, id, dialog);
        return dialog;
    }

    /** A configuration change: the screen is built again from its saved state. */
    void recreate() throws Exception {
        controller.recreate();
        // recreate leaves a new activity in the controller, and later steps must use that one.
        activity = controller.get();
        host.run();
    }
}
