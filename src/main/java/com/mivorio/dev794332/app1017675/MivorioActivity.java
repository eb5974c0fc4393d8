package com.mivorio.dev794332.app1017675;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base class of the audio screens. onCreate sets the screen's layout through setContentView(),
 * and, when the screen enables its toolbar, makes the layout's R.id.toolbar the action bar, with
 * an Up button when the screen's parent is reachable. Up goes to the first of the screen's parent
 * classes. Once the screen is created, a toolbar with a plain colour hands that colour to
 * onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The layout's toolbar once it is the action bar; null otherwise.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The screen's onCreate has set up its views by now, so they can take the toolbar's colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                onToolbarSwatchReady(color, ThemeAttrs.getContrastColor(color));
            }
        }
    }

    /**
     * Sets the screen's layout; onCreate calls it before anything else looks for a view.
     */
    protected abstract void setContentView();

    /**
     * True when the screen's layout holds a R.id.toolbar that is to be its action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the screens that Up leads to, the first one being used.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when Up is shown and leads to the first of getParentClassNamesArray().
     */
    protected abstract boolean isParentReachable();

    /**
     * True for a screen that shows the details of one entry of another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True for a screen that colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's title as analytics events name it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's kind as analytics events name it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Takes the toolbar's colour and a text colour that reads on it, for the screen to match its
     * own views to the toolbar. The screens read -1 as no colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb);

    /**
     * Called when ads may load after the screen has shown. The ad service is not rebuilt
     * (AdHelper is its stand-in), so the base itself loads nothing here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the toolbar's title, which is also the screen's title.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its menu with inflater: the menu
     * shows unless hideMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (the toolbar's home button) brings the first parent class to the front and closes this
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent upIntent = new Intent();
            upIntent.setClassName(this, getParentClassNamesArray()[0]);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached: only under a theme whose name contains the
     * given theme name (such as "material"), and only when the first parent class is an activity
     * of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String themeName) {
            String[] parentClassNames = activity.getParentClassNamesArray();
            if (parentClassNames == null || parentClassNames.length == 0) {
                return false;
            }
            int themeResId;
            try {
                themeResId = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            String activityThemeName;
            try {
                activityThemeName = activity.getResources().getResourceEntryName(themeResId);
            } catch (Resources.NotFoundException e) {
                return false;
            }
            if (!activityThemeName.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US))) {
                return false;
            }
            Intent parentIntent = new Intent();
            parentIntent.setClassName(activity, parentClassNames[0]);
            return activity.getPackageManager().resolveActivity(parentIntent, 0) != null;
        }
    }
}
