/*
 * Drives the Audio612862 screen under Robolectric through AppRunner, with a JDK HttpServer on a
 * free local port that serves the stream's status page at /7.html. Each test launches the screen
 * from its launcher entry, in some cases after writing a saved playlist whose third track is a
 * live stream on that server. It then taps or long-presses rows and reads the rows, the player
 * views, the info dialog or toasts. The statusPage flag chooses between a 200 comma-separated page
 * and a 404, and statusRequests counts the hits, so a test can check that the screen asks only
 * once.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Audio612862 screen from its launcher entry, with its live stream's status page on a server at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio612862Test {
    /**
     * Used both to launch the screen by reflection and as the owner passed to PlaylistExpander.
     */
    private static final String SCREEN = "com.mivorio.dev822360.app1056216.Audio612862";

    /**
     * Every controller launched, in order; the last one is the screen under test, and tearDown
     * ends them all.
     */
    private final List<ActivityController<Audio612862>> screens = new ArrayList<>();
    private AppRunner runner;
    private HttpServer server;
    private String base;
    /** The stream's server has a status page. */
    private volatile boolean statusPage = true;
    /**
     * Incremented on the server's own thread for each status request, whatever the answer;
     * volatile so the test thread sees the latest count.
     */
    private volatile int statusRequests;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Port 0 lets the system pick a free port; base is then built from the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // With the 200 page the info dialog later reads, from "12,1,40,100,9,128,Song A": 12
            // listeners, 9 unique, 40 most, a limit of 100, 128 kbit/s and the song "Song A".
            byte[] body = (statusPage ? "<html><body>12,1,40,100,9,128,Song A</body></html>" : "not found").getBytes("UTF-8");
            // sendResponseHeaders fixes the content length, so it must equal the number of bytes
            // written below.
            exchange.sendResponseHeaders(statusPage ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The screens leave as a user leaves them, so their receivers and bindings end with the test. */
    @After
    public void tearDown() {
        screens.forEach(screen -> screen.pause().stop().destroy());
        server.stop(0);
    }

    /** The screen's saved playlist: the bundled tone, an http file and a live stream at this uri. */
    private void savePlaylist(String stream) throws Exception {
        // The four arrays run in parallel: entry i of each gives track i's uri, title, description
        // and kind.
        Playlist playlist = new Playlist.PlaylistExpander(SCREEN, null).addTracks(
            new String[]{"tone.ogg", base + "/track.mp3", stream}, new String[]{"Tone", "Song", "Radio"},
            new String[]{"Bundled", "On the server", "Live"}, new String[]{"asset", "http", "live"}).build();
        // Written under the file name the screen reads on launch, so the next launch shows these
        // tracks instead of its built-in ones.
        new Playlist.PlaylistLoader(playlist).save(runner.app, "Audio612862_playlist.json");
    }

    private Audio612862 launch() throws Exception {
        // The controller is kept for tearDown; the activity returned is always the newest one.
        screens.add(runner.<Audio612862>launch(SCREEN));
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), settling the app each round so that
     * what background work posted reaches the main looper; the final assert fails the test if the
     * condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            runner.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(Audio612862 screen, int position) {
        // getChildAt counts laid-out children, so position equals the adapter position only while
        // the list sits at its top with the rows shown.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    private void trackInfo(Audio612862 screen, int position) {
        assertTrue(row(screen, position).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first entry is checked before it is clicked, so a reordered menu fails here instead
        // of opening another action.
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        items.performItemClick(null, 0, items.getAdapter().getItemId(0));
        runner.settle();
    }

    /** Waits for the info dialog; its text in the view of this id. */
    private String info(Audio612862 screen, int id) throws InterruptedException {
        // The screen sets showingTrackInfo while its dialog is up; waiting on it covers a status
        // lookup that runs off the main thread.
        waitFor(() -> screen.showingTrackInfo);
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view counts as empty, so a test can assert "" for a field the dialog does not
        // show.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedThenLoadsTheSavedList() throws Exception {
        Audio612862 screen = launch();
        assertEquals("Playlist 612862", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone | A short bundled tone", "Sample track | A track to download",
            "Live stream | A live radio stream"), AppRunner.rows(screen));
        assertTrue(new File(runner.app.getFilesDir(), "Audio612862_playlist.json").exists());
        // Finishing the screen lets the next launch create a fresh one, which reads the playlist
        // saved below.
        screen.finish();

        // The stream uri points at the test server, so the screen's status lookup for it reaches
        // /7.html there.
        savePlaylist(base + "/;stream.mp3");
        assertEquals(Arrays.asList("Tone | Bundled", "Song | On the server", "Radio | Live"), AppRunner.rows(launch()));
    }

    @Test
    public void aTappedRowPlaysAndItsTimeBlinksWhilePaused() throws Exception {
        Audio612862 screen = launch();
        row(screen, 0).performClick();
        runner.settle();
        AudioService service = runner.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // AppRunner makes every source report 60000 ms, which TimeFormatter shows as 1:00.
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runner.settle();
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        runner.settle();
        assertTrue(service.isPlaying());
        // Once playing resumes, the time stays shown through the same half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledClipAndAFileAndTheStatusOfALiveStream() throws Exception {
        // Robolectric's retriever answers only for a data source registered here, so only the http
        // track gets an artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/track.mp3", new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        savePlaylist(base + "/;stream.mp3");
        Audio612862 screen = launch();
        trackInfo(screen, 0);
        assertEquals("Tone", info(screen, R.id.title_text));
        assertEquals("Bundled", info(screen, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        trackInfo(screen, 1);
        assertEquals("Band", info(screen, R.id.artist_text));
        assertEquals("", info(screen, R.id.album_text));
        ShadowDialog.getLatestDialog().dismiss();

        trackInfo(screen, 2);
        // A live stream's title is its playlist title, a blank line, then the song taken from the
        // status page.
        assertEquals("Radio\n\nSong A", info(screen, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nMost listeners: 40\nListener limit: 100\n"
            + "Bitrate: 128 kbit/s", info(screen, R.id.shoutcast_text));
        assertEquals("", info(screen, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatusPageToastsThenShowsWhatThePlaylistKnows() throws Exception {
        // From here the server answers 404.
        statusPage = false;
        savePlaylist(base + "/;stream.mp3");
        Audio612862 screen = launch();
        trackInfo(screen, 2);
        // The failed lookup only shows a toast; no info dialog follows it.
        waitFor(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!screen.showingTrackInfo);

        // Its server is not asked again.
        trackInfo(screen, 2);
        // The second try shows what the playlist holds and leaves the status text empty.
        assertEquals("Radio", info(screen, R.id.title_text));
        assertEquals("Live", info(screen, R.id.description_text));
        assertEquals("", info(screen, R.id.shoutcast_text));
        // A single request for both tries.
        assertEquals(1, statusRequests);
    }
}
