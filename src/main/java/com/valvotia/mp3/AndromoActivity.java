package com.valvotia.mp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. It owns what all screens share: the content view through the
 * subclass's setContentView() hook, the toolbar as the action bar, Up to the parent screen,
 * and the two callbacks that must come after the subclass's onCreate has finished
 * (onToolbarSwatchReady and onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate, before the subclass looks up any view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Fully-qualified class names of the parent screens; Up goes to the first one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // The toolbar must be the action bar before the subclass calls setToolbarTitle.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Posted, so both run after the subclass's onCreate has returned: until then its
        // music controls are still a ViewStub. The swatch is the theme's dark primary colour;
        // the foreground is left to the subclass (-1).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimaryDark), -1);
                onDelayedAdLoad();
            }
        });
    }

    /** Subclasses colour their controls from the swatch; -1 means none. */
    protected void onToolbarSwatchReady(int swatchRgb, int foregroundRgb) {
    }

    /** Subclasses load their content ad again here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called by the subclasses' onCreateOptionsMenu after they inflated their own menu; the
     * base adds no item of its own, so the flag changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parentIntent = new Intent();
            parentIntent.setClassName(this, getParentClassNamesArray()[0]);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parentIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether Up can reach the parent screen: under the "material" flavour (the only one this
     * app has) it can when the first parent class is an activity of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String flavour) {
            if (!"material".equals(flavour)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            Intent parentIntent = new Intent();
            parentIntent.setClassName(activity, parents[0]);
            return parentIntent.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
