/*
 * Checks that the playlist adapter, attached to a real RecyclerView in a Robolectric activity,
 * draws one row per track with its title and description and marks only the current track. It also
 * checks that taps and long presses reach the two listeners with the row position, and that the
 * rows are redrawn when the adapter is handed a new playlist. Listener calls go into one shared
 * list and are compared as a single string, so their order matters.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Filled by the listeners in the order the rows answer; after one click and one long press the
     * test expects exactly "[tap 2, menu 0]".
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Builds a playlist whose tracks differ only by index and title: track i gets a loopback URL
     * ending in i.mp3, the type "http" and the description "About " plus its title, so each
     * expected description follows from the title alone.
     */
    private static Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        String[] descriptions = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            descriptions[i] = "About " + titles[i];
            types[i] = "http";
        }
        return new Playlist.PlaylistExpander("screen", "list").addTracks(files, titles, descriptions, types).build();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndAnswerTapAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = playlist("One", "Two", "Three");
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("tap " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
                // Puts a track-info entry into the menu, using the row's position as its item id.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, playlist, R.layout.audio_list_row_audio612866);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Rows are laid out only once the paused main looper runs its queued work, so child counts
        // and texts are read after this.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(playlist.getItem(i).title, text(row, R.id.title));
            assertEquals("About " + playlist.getItem(i).title, text(row, R.id.description));
            // With current index 1, only the middle row's marker is VISIBLE; the other two are
            // INVISIBLE rather than GONE.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.current_track).getVisibility());
        }
        assertTrue(list.getChildAt(2).performClick());
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals("[tap 2, menu 0]", events.toString());

        // A new playlist replaces the rows.
        adapter.setPlaylist(playlist("Four"));
        // setPlaylist does not change the views until the looper runs the layout pass it causes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Four", text(list.getChildAt(0), R.id.title));
        // A freshly built playlist has no current track, so its single row shows no marker.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.current_track).getVisibility());
    }
}
