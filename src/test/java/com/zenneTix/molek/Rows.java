/*
 * Drives a screen's RecyclerView under Robolectric as a user would, by adapter position. A row is
 * first scrolled into view and laid out by idling the main looper, and the tap, menu and dialog
 * helpers all start from that row. A context menu choice goes straight to the activity's
 * onContextItemSelected. The info helper then runs the ServiceHost so the load finishes before the
 * dialog is checked. A missing row, menu item or dialog fails the test with an assertion; only
 * contextItem and field can return null.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A screen's track rows, as a user reaches them: tapping a row, long-pressing it for its context
 * menu, and reading the track info dialog it opens.
 */
final class Rows {
    private Rows() {
    }

    /**
     * The track that the screen's list holds at the position.
     */
    static AudioItem item(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Reads the adapter's data rather than the views, so it works for rows scrolled out of
        // view. The cast fails if the list's adapter is not an AudioListAdapter.
        return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(position);
    }

    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView lays out rows only when the main looper runs, so after scrolling alone
        // findViewByPosition gives null for a row not yet seen. Idling the main looper lets the
        // layout pass create it.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, row);
        return row;
    }

    static void tap(Activity screen, int position) {
        row(screen, position).performClick();
    }

    /**
     * The context menu that a long press on the row opens.
     */
    static ContextMenu contextMenu(Activity screen, int position) {
        ContextMenu menu;
        try {
            // ContextMenuBuilder is an Android internal class, so it is reached by name through
            // reflection. If the class cannot be found, the test fails instead of having to handle
            // a checked exception.
            menu = ReflectionHelpers.callConstructor(
                    Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                    ClassParameter.from(Context.class, screen));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Fills the menu through the row's and its parents' context menu callbacks, as a long
        // press would, without ever showing it.
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * The row's context menu item of this group, or null when the menu has none.
     */
    static MenuItem contextItem(Activity screen, int position, int group) {
        ContextMenu menu = contextMenu(screen, position);
        // Each call builds a fresh menu and returns the first item of the group found in menu
        // order.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Chooses the row's context menu item of this group.
     */
    static void choose(Activity screen, int position, int group) {
        MenuItem item = contextItem(screen, position, group);
        assertNotNull("group " + group + " on row " + position, item);
        // Calls the activity's handler directly, so no menu is shown or closed.
        screen.onContextItemSelected(item);
    }

    /**
     * Chooses the row's "Track info" item, lets the load run and returns the info dialog.
     */
    static Dialog trackInfo(Activity screen, ServiceHost host, int position) {
        // Group 6 is the track info entry. host.run then delivers the service starts, AsyncTasks
        // and looper work that the choice set off, so the latest dialog is read only once loading
        // has ended.
        choose(screen, position, 6);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * A text field of the info dialog, or null while it is hidden.
     */
    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A GONE or INVISIBLE field reads as null, so a test can tell a shown but empty field ("")
        // from one left out. An id that the dialog lacks makes findViewById return null, and the
        // call then throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
