package com.valvotia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows show each track and the current one's playback state; tap and long press reach the screen with the row. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndStateAndReportTapsAndLongPresses() {
        HomeScreenTest.Screen screen = Robolectric.buildActivity(HomeScreenTest.Screen.class).setup().get();
        Playlist playlist = new Playlist.Builder(screen).addTracks(
                new String[] {"sample.mp3", "sample.mp3"},
                new String[] {"First", "Second"},
                new String[] {"", ""},
                new String[] {"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        final List<String> calls = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(new PlaylistAdapter(screen,
                new PlaylistAdapter.OnRowClickListener() {
                    @Override
                    public void onRowClick(int position) {
                        calls.add("click " + position);
                    }
                },
                new PlaylistAdapter.OnRowContextMenuListener() {
                    @Override
                    public void onRowContextMenu(ContextMenu menu, int position) {
                        calls.add("menu " + position);
                        menu.add(R.string.audio_context_menu_share);
                    }
                },
                playlist, R.layout.audio_list_row_audio455076));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.findViewHolderForAdapterPosition(0).itemView;
        View second = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("First", text(first, R.id.row_title));
        assertEquals("", text(first, R.id.row_state));
        assertEquals("Second", text(second, R.id.row_title));
        assertEquals("Playing", text(second, R.id.row_state));

        second.performClick();
        assertTrue(first.performLongClick());
        assertEquals("[click 1, menu 0]", calls.toString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
