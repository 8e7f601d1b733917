package com.SoldeDex.andapps17;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: the toolbar, and the navigation drawer that lists the top-level screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can reach a parent screen through the navigation.
     */
    public static class NavigationHelper {

        /**
         * @param style the navigation style; the app has only "material", the drawer
         * @return true when the drawer names a screen other than the given one
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Any drawer entry other than this screen's own class counts as a reachable parent; an
            // empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set in setContentView(int), which onCreate reaches through setContentView() before the
     * drawer toggle is built.
     */
    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup and the toggle, because it inflates drawer_main and
        // sets drawerLayout.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A hidden toolbar returns early, so drawerToggle stays null and onPostCreate skips
        // syncState().
        if (!isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        setSupportActionBar(toolbar);
        // Detail screens get an up arrow instead of the drawer toggle; the two never exist
        // together.
        if (isDetailActivity()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else if (isParentReachable()) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // No swatch is taken from artwork, so the screens keep their theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Puts the layout into the content area below the toolbar, next to the navigation drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Every screen gets drawer_main as its root, so that layout must hold drawer_layout,
        // content_frame, drawer_list and toolbar.
        super.setContentView(R.layout.drawer_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame));

        // Final so the click listener below can index it; the titles array is built in the same
        // order, so a list position maps to a class name.
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // A screen without a "<SimpleName>_activity_title" string shows an empty row rather
            // than failing.
            titles[i] = AppNameResolver.getName(this, AppNameResolver.getIndex(this, classNames[i]));
        }
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(Gravity.START);
                // Picking the screen already shown only closes the drawer, so no second copy of it
                // is started.
                if (!classNames[position].equals(getClass().getName())) {
                    // The class name is resolved inside this app's package, so the entry must be a
                    // full class name of an activity declared by the app.
                    startActivity(new Intent().setClassName(AndromoActivity.this, classNames[position]));
                }
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens after they have inflated their own menu.
     *
     * @return true, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On detail screens the up arrow finishes the screen and returns to whatever started it,
        // instead of opening a parent.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when banners may be loaded again; the screens reload theirs.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names of the top-level screens the drawer lists
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called after onCreate with the toolbar colours; -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int background, int text);

    /**
     * Sets the screen's layout with setContentView(int); called from onCreate.
     */
    protected abstract void setContentView();
}
