package com.valvotia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: the launcher intent opens the home screen, which lists the screens and opens the one chosen; Up returns. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** A screen reduced to what the base class asks of it, named the way the real screens are. */
    public static class Screen extends AndromoActivity {
        boolean swatchBeforeCreateReturned;
        int swatch;
        int foreground;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio455076_activity_title);
            swatchBeforeCreateReturned = swatch != 0;
        }

        @Override
        protected void onToolbarSwatchReady(int swatchRgb, int foregroundRgb) {
            super.onToolbarSwatchReady(swatchRgb, foregroundRgb);
            swatch = swatchRgb;
            foreground = foregroundRgb;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new AndromoActivity.ParentChecker().isReachable(this, "material");
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio455076_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
    }

    @Test
    public void launcherIntentOpensHomeWhichOpensTheChosenScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        String[] classes = app.getResources().getStringArray(R.array.audio_screen_classes);
        String[] titles = app.getResources().getStringArray(R.array.audio_screen_titles);
        assertEquals(classes.length, titles.length);
        assertEquals(titles.length, screens.getAdapter().getCount());
        assertEquals(app.getString(R.string.Audio455076_activity_title), screens.getAdapter().getItem(0));

        int last = classes.length - 1;
        screens.performItemClick(null, last, last);
        assertEquals(classes[last], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new AndromoActivity.ParentChecker().isReachable(home, "material"));
    }

    @Test
    public void upFromAScreenReturnsToHome() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertEquals(screen.getString(R.string.Audio455076_activity_title), screen.getSupportActionBar().getTitle());
        // The swatch comes after the screen's own onCreate: its controls exist by then.
        assertFalse(screen.swatchBeforeCreateReturned);
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimaryDark), screen.swatch);
        assertEquals(-1, screen.foreground);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
