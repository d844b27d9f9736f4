/*
 * Checks that the package's launch intent resolves to MainActivity. Its list must have one row per
 * screen title, the first row being the Audio455076 title string, and the class and title arrays
 * must have equal lengths. A click on the last row must start the activity named by the last class
 * entry. ParentChecker must report the "material" parent as not reachable from the home screen.
 */
package com.valvotia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent opens the home screen, which lists the screens and opens the one chosen (ScreenJobsTest covers Up). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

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
        // The click passes the last index as both position and id; no row view is given.
        screens.performItemClick(null, last, last);
        assertEquals(classes[last], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new AndromoActivity.ParentChecker().isReachable(home, "material"));
    }
}
