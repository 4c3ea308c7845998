/*
 * Robolectric tests for the Audio612887 screen. They check its default playlist and saved status,
 * play and pause with the blinking time, and "Track info" for the bundled clip and for live
 * streams. Each stream is a local HttpServer whose /7.html returns the same status body with a
 * chosen HTTP code. launchWithStreams saves a two-stream playlist through Playlist's own expander
 * and loader before launching. trackInfo resets the dialog and toast shadows, starts the lookup
 * and waits until dialog 3 is removed, returning the info dialog or null.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio612887Test {
    /**
     * Full activity class name, also passed to the expander as the playlist id.
     */
    private static final String SCREEN = AppRunner.P + "Audio612887";
    private final AppRunner runner = new AppRunner();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * One counter shared by both servers of a test, so a single value shows which lookups reached
     * the network.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    /**
     * Runs even after a failed assertion; stop(0) closes each server without waiting for open
     * exchanges.
     */
    @After
    public void stopServers() {
        for (HttpServer server : servers)
            server.stop(0);
    }

    /** A live stream on a server on 127.0.0.1 whose status page /7.html answers with this http status. */
    private String stream(int status) throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back for the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before replying, so a 404 answer also counts.
            statusRequests.incrementAndGet();
            // The body is the same whatever the status. So in the failed-lookup test, only the
            // HTTP code separates the 404 server from the working one.
            byte[] body = "<html><body>5,1,9,100,4,128,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // Only /7.html is handled, so the counter sees status-page requests alone.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    private static View row(Activity screen, int index) {
        // getChildAt counts laid-out child views, so index is a position among the rows on screen.
        return AppRunner.find(screen.getWindow().getDecorView(), RecyclerView.class).getChildAt(index);
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Returns null for a hidden field, so assertNull checks that the dialog hides it.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Long-presses the row, picks "Track info" and waits for the lookup: returns the info dialog, or null when none came. */
    private Dialog trackInfo(Activity screen, int index) throws Exception {
        // Reset so that getLatestDialog and getLatestToast describe only this lookup. The second
        // lookup in the failed test relies on this to see that no toast came.
        ShadowDialog.reset();
        ShadowToast.reset();
        // performLongClick returns false when nothing handled the press.
        assertTrue(row(screen, index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        // The shadow fires the list's item listener at position 0, the "Track info" entry checked
        // above.
        shadowOf(menu.getListView()).performItemClick(0);
        Dialog gettingInfo = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing when the item is picked, before the lookup
        // ends.
        assertTrue(gettingInfo instanceof ProgressDialog && gettingInfo.isShowing());
        // The lookup ends with removeDialog(3) (Robolectric's forgets the dialog without closing it)
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if dialog 3 was still registered when the wait ran out.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog latest = ShadowDialog.getLatestDialog();
        // When the lookup only toasted, the latest dialog is still the progress dialog, so null is
        // returned.
        return latest != gettingInfo && latest.isShowing() ? latest : null;
    }

    @Test
    public void opensWithItsPlaylistExpandedFromItsTracksAndSaved() throws Exception {
        Activity screen = runner.launch(SCREEN).get();
        assertEquals("Playlist 612887", AppRunner.find(screen.getWindow().getDecorView(), Toolbar.class).getTitle());
        assertEquals("[Tone | A short bundled tone, Sample track | A track to download, Live stream | A live radio stream]",
            AppRunner.rows(screen).toString());
        // The stored status reads SAVED after the first launch, even though the test saved
        // nothing.
        assertEquals(PlaylistStatus.SAVED, Audio612887_PlaylistManager.getStoredStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio612887_playlist.json").isFile());
    }

    @Test
    public void aTappedRowPlaysAndTheTimeBlinksWhilePaused() throws Exception {
        Activity screen = runner.launch(SCREEN).get();
        // Row 0 is the bundled "Tone" track.
        assertTrue(row(screen, 0).performClick());
        runner.settle();
        AudioService service = runner.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone", service.getCurrentItem().title);
        assertEquals("Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The total time is shown as soon as playback starts.
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        assertTrue(screen.findViewById(R.id.pause).performClick());
        runner.settle();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // idleFor advances the looper clock. While paused, the time is hidden at 500 ms and
        // visible again at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        assertTrue(screen.findViewById(R.id.play).performClick());
        runner.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoOfTheBundledClipShowsItsTags() throws Exception {
        // Every file descriptor the retriever opens maps to "clip", so the tags below reach the
        // bundled track however it is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        DataSource clip = DataSource.toDataSource("clip");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Activity screen = runner.launch(SCREEN).get();
        View info = trackInfo(screen, 0).findViewById(R.id.scrollview);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        // The bundled clip is not a stream, so the status field stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
    }

    /** The saved playlist holds two live streams on the test's server: one with a status page, one without. */
    private Activity launchWithStreams() throws Exception {
        // The arrays are parallel: entry i of each gives the uri, title, description and type of
        // track i. Building through the app's own classes gives the file the JSON form the screen
        // reads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "streams");
        Playlist playlist = expander.addTracks(new String[]{stream(200), stream(404)},
            new String[]{"Radio", "Quiet radio"}, new String[]{"On air", "No status"}, new String[]{"live", "live"}).build();
        // The file name must match what the screen loads, or the default tracks would show
        // instead.
        new Playlist.PlaylistLoader(playlist).save(runner.app, "Audio612887_playlist.json");
        Activity screen = runner.launch(SCREEN).get();
        assertEquals("[Radio | On air, Quiet radio | No status]", AppRunner.rows(screen).toString());
        return screen;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Activity screen = launchWithStreams();
        View info = trackInfo(screen, 0).findViewById(R.id.scrollview);
        // The dialog joins lines with the platform separator, so the expectation is built with it
        // too.
        String separator = System.getProperty("line.separator");
        // The track title, a blank line, then the song from the status body's last field.
        assertEquals("Radio" + separator + separator + "Band - Song", text(info, R.id.title_text));
        // Listeners 5 with 4 unique, most 9, limit 100, bitrate 128, all taken from the
        // comma-separated status body.
        assertEquals(String.join(separator, "The stream is online.", "Listeners: 5 (4 unique)", "Most listeners: 9",
            "Listener limit: 100", "Bitrate: 128 kbit/s"), text(info, R.id.shoutcast_text));
        // A stream has no artist tag, so that field is hidden.
        assertNull(text(info, R.id.artist_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void aFailedLookupToastsThenAStreamWithoutStatusPageShowsItsTitleUnasked() throws Exception {
        Activity screen = launchWithStreams();
        // Row 1 is on the 404 server; null means only a toast followed the lookup.
        assertNull(trackInfo(screen, 1));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // That lookup was the only request: neither the launch nor any other row queried a server.
        assertEquals(1, statusRequests.get());

        // A second lookup on the same row, after the failure.
        View info = trackInfo(screen, 1).findViewById(R.id.scrollview);
        assertEquals("Quiet radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("No status", text(info, R.id.description_text));
        // Null here means no toast this time, because trackInfo reset the toasts first.
        assertNull(ShadowToast.getLatestToast());
        // Still 1, so the server without a status page was not asked again.
        assertEquals(1, statusRequests.get());
    }
}
