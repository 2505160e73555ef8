/*
 * Base screen that builds the layout and an optional toolbar, then asks each subclass through
 * abstract hooks how to set up Up navigation, status bar colour and analytics names. onCreate sets
 * the content before looking up the toolbar. onPostCreate reports the toolbar colour and schedules
 * onDelayedAdLoad one second later on the main thread. onDestroy cancels that callback. Up
 * navigation resolves parent screens by class name at run time, so a renamed screen silently drops
 * out of the chain.
 */
package com.zenneTix.molek;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the screen's layout and toolbar up and calls the hooks
 * that each screen overrides: the layout, whether a toolbar is used, the analytics names, the
 * parent screens for the Up button and the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String ANALYTICS_TAG = "Analytics";
    /**
     * Delay between onPostCreate and onDelayedAdLoad, in milliseconds.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created on the thread that builds the activity, the main thread, so the delayed callback
     * runs there too.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers what the running system offers the screens.
     */
    public static class ActivityHelper {
        /**
         * True when the named theme family can be reached on this system. Material themes came
         * with Lollipop; other families are not known.
         */
        public boolean isReachable(Context context, String themeFamily) {
            // Only "material" can be reachable; any other family answers false on every system,
            // and so does "material" below API 21.
            return "material".equals(themeFamily) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: the toolbar lookup below searches the layout this hook installs.
        setContentView();
        if (isToolbarEnabled()) {
            // A layout without a toolbar view leaves the theme's own action bar, if any, in place.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // && binds tighter than ||, so a detail screen always shows Up, and any other screen
            // shows it only when a parent is reachable and one of its class names resolves.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable() && getParentClass() != null);
        }
        // setStatusBarColor exists only from API 21, so older systems keep the theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar shows the theme's primary colour; no text colour is picked from it.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Runs once per creation; onDestroy removes it, so a screen closed within the second never
        // gets onDelayedAdLoad.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(ANALYTICS_TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending ad callback so it cannot run on a destroyed screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up leads to the first parent screen that exists, or closes a detail screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // CLEAR_TOP brings an existing parent instance forward and closes the screens
                // above it instead of stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs even when no parent resolves, so Up on a detail screen just closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The base screen adds no menu items of its own, whatever the flag asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and the flag are not read; only the superclass menu is built.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Runs a moment after the screen is created, once its content is up.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Returns the first name that loads and skips those that don't, so ["x.Missing", "y.Home"]
     * gives y.Home. It returns null when the array is null, empty or has no loadable name.
     */
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's colour and a text colour for it; -1 stands for no colour.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);
}
