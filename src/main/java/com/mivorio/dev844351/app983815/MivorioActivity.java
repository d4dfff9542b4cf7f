/*
 * Common activity base. Subclasses supply the layout, the toolbar switch and the parent class
 * names through abstract methods, which onCreate, onPostCreate and onOptionsItemSelected use in
 * that order. The static ParentChecker resolves the parent names against the package manager, so
 * up navigation only goes to an activity this app declares. Subclasses hook in by overriding
 * onToolbarSwatchReady and onDelayedAdLoad, which do nothing here.
 */
package com.mivorio.dev844351.app983815;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, reports the toolbar colour to
 * the subclass, schedules the delayed ad load, and navigates up to the first parent screen named
 * by getParentClassNamesArray that is installed.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The time between onPostCreate and the call to onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                // The up arrow depends on the subclass's isParentReachable. A layout without the
                // toolbar, or a subclass with the toolbar switched off, gets no support action bar
                // from here.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The subclass has inflated its views by now, so the toolbar's colour can be handed to it,
     * and the ad load is scheduled.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final TypedValue value = new TypedValue();
        // Passing true follows references, so value.data is the final colour even when
        // colorPrimary points at a colour resource. If the theme lacks the attribute, the subclass
        // is never called.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            onToolbarSwatchReady(value.data, -1);
        }
        // Posted to the decor view, so it runs on the main thread one second later.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the ad load when the screen is already closing by then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * swatch is the toolbar's background colour; a textColor of -1 asks for the toolbar theme's
     * text colour.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // With no support action bar, the window title is set instead.
            setTitle(resId);
        }
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called by subclasses once they have inflated their own items; true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // Ignores inflater and detail and returns the framework's default answer for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the first installed parent. When none is found, the screen simply closes.
            final ComponentName parent = parentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP closes the screens above an existing instance of the parent instead of
                // stacking a new one on top.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Called in both cases, so this screen always leaves the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds no state, so one instance serves every screen.
     */
    private static final ParentChecker parentChecker = new ParentChecker();

    /**
     * Tells whether a screen's parent, one of the class names in its getParentClassNamesArray,
     * is an activity of this app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * variant names the screen's style; all screens of this app share one parent list.
         */
        boolean isReachable(Activity activity, String variant) {
            // variant is not used; the answer depends only on findParent.
            return findParent(activity) != null;
        }

        ComponentName findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // A name starting with '.' is taken relative to the package name, so ".Home"
                // becomes the package name followed by ".Home". Other names are used as given.
                final String name = className.startsWith(".") ? activity.getPackageName() + className : className;
                final ComponentName component = new ComponentName(activity, name);
                try {
                    // Throws NameNotFoundException when this package has no such activity. The
                    // flags of 0 ask for no extra data, since only the lookup matters.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not part of this app; try the next one.
                }
            }
            // Also reached when the parent list is empty.
            return null;
        }
    }
}
