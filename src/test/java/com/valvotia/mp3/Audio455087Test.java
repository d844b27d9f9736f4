package com.valvotia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** What Audio455087 alone does: its track info answers an asset that can't be opened with a toast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.Host.class, ScreenJobsTest.ManagedDialogs.class})
public class Audio455087Test {

    /** As a fresh process would: the screen's download cache isn't left in memory for later tests. */
    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void anAssetThatCannotBeOpenedGetsAToastInsteadOfTrackInfo() {
        Audio455087 screen = Robolectric.buildActivity(Audio455087.class).setup().get();
        // As the row menu's track-info entry does, for an asset missing from the APK.
        screen.pendingItem = new AudioItem("missing.mp3", "Gone", "", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        assertEquals(null, screen.pendingItem);
    }
}
