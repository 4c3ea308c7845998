/*
 * Robolectric tests for the Audio612886 screen: they launch it through AppRunner, act on its
 * playlist rows, and check the toolbar, the saved playlist, playback state, the blinking time and
 * the "Track info" lookup. The live-stream tests first write a playlist file that points at a
 * local HttpServer, so the lookup reaches a real socket and statusRequests counts each status-page
 * hit. trackInfo opens the lookup from a row's context menu. awaitLookup then pumps the main
 * looper until the info dialog or a toast appears. tearDown takes the launched screen down and
 * stops every server that stream started.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio612886Test {

    /**
     * Full activity class name. It is also the id written into the saved playlist JSON.
     */
    private static final String SCREEN = AppRunner.P + "Audio612886";
    private final AppRunner runner = new AppRunner();
    /**
     * Every server that stream started, kept so tearDown can stop them even when an assertion
     * fails partway through a test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts /7.html hits across all of one test's servers. The failed-lookup test checks that it
     * stays at 1, which shows the second lookup never reached the network.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    /**
     * Stays null if launch throws, which is the case tearDown checks for.
     */
    private ActivityController<Activity> screen;

    /** The screen leaves, so its receivers do not outlive the test in the shared LocalBroadcastManager. */
    @After
    public void tearDown() {
        if (screen != null)
            screen.pause().stop().destroy();
        for (HttpServer server : servers)
            server.stop(0);
    }

    /**
     * Keeps the controller in the field so that tearDown can walk the activity through pause, stop
     * and destroy.
     */
    private Activity open() throws Exception {
        screen = runner.launch(SCREEN);
        return screen.get();
    }

    /** A live stream on 127.0.0.1 whose status page (/7.html) answers with this status and body. */
    private String stream(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, so no fixed port is needed; the real port is
        // read back for the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before replying, so a 404 answer also counts as one request.
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent must be the byte count, not the string length, so it matches what is
            // written.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        // Only the /7.html context is handled, so statusRequests counts status-page requests and
        // nothing else sent to this server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** The screen's saved playlist, in Playlist's JSON form, with one live track. */
    private void savePlaylist(String streamUri) throws Exception {
        // currentIndex -1 with order [0] is a single track with nothing selected yet. Type "live"
        // marks it as a stream, which the live-stream tests rely on.
        String json = "{\"id\":\"" + SCREEN + "\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,"
            + "\"order\":[0],\"tracks\":[{\"uri\":\"" + streamUri + "\",\"type\":\"live\",\"title\":\"Radio\",\"description\":\"On air\"}]}";
        // Mode 0 is Context.MODE_PRIVATE. The file is written before open, so the screen shows
        // this one track instead of its default three.
        try (FileOutputStream out = runner.app.openFileOutput("Audio612886_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private View row(Activity screen, int index) {
        // getChildAt counts only laid-out child views, so index is a position among the rows on
        // screen.
        return AppRunner.find(screen.getWindow().getDecorView(), RecyclerView.class).getChildAt(index);
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void trackInfo(Activity screen, int index) {
        // performLongClick returns false when no listener handled the press, so this fails for a
        // row that has no context menu.
        assertTrue(row(screen, index).performLongClick());
        runner.settle();
        // The context menu is the framework AlertDialog. The info dialog is the support-library
        // one, and awaitLookup tells the two apart.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        runner.settle();
    }

    /** Lets the lookup run: "getting track info" (dialog 3) was shown; the info dialog or a toast follows it. */
    private void awaitLookup() throws Exception {
        // Checked first, so a lookup that never started fails here instead of after the whole
        // wait.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        // Baseline count: any toast beyond it ends the wait.
        int toasts = ShadowToast.shownToastCount();
        // Up to 500 rounds of 20 ms, about 10 s. Each sleep lets background work progress, and
        // each settle runs what it posted to the main looper. On timeout the method returns
        // quietly and the caller's assertions fail.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
            && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(20);
            runner.settle();
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "(hidden)", so one joined string checks both text and
        // visibility.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void opensWithItsPlaylistExpandedFromItsArraysAndSaved() throws Exception {
        Activity screen = open();
        Toolbar toolbar = AppRunner.find(screen.getWindow().getDecorView(), Toolbar.class);
        assertEquals("Playlist 612886", toolbar.getTitle());
        assertEquals(Arrays.asList("Tone | A short bundled tone", "Sample track | A track to download",
            "Live stream | A live radio stream"), AppRunner.rows(screen));
        // The file exists even though this test wrote none, so the first launch saves the expanded
        // playlist.
        assertTrue(runner.app.getFileStreamPath("Audio612886_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio612886_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void tappedRowPlaysAndTheTimeBlinksWhilePaused() throws Exception {
        Activity screen = open();
        // Row 0 is the bundled "Tone" track.
        row(screen, 0).performClick();
        runner.settle();
        AudioService service = runner.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runner.settle();
        assertEquals(AudioService.State.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // idleFor advances the main looper's clock. While paused, the time is hidden at 500 ms and
        // shown again at 1000 ms, so it toggles every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        screen.findViewById(R.id.play).performClick();
        runner.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoOfTheBundledClipShowsItsTags() throws Exception {
        // Every file descriptor the retriever opens maps to the key "asset", so the metadata added
        // below applies to the bundled clip however it is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Activity screen = open();
        trackInfo(screen, 0);
        awaitLookup();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // No album tag was added and the clip is not a stream, so the album and status fields must
        // both be hidden.
        assertEquals("Tone Band (hidden) 2001 (hidden) A short bundled tone", text(info, R.id.title_text) + " "
            + text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text) + " "
            + text(info, R.id.shoutcast_text) + " " + text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Per the assertions below, the fields read as 5 listeners, 9 most, 100 limit, 4 unique
        // and 128 kbit/s. The last field is added to the title, and the second field does not
        // appear.
        savePlaylist(stream(200, "<html><body>5,1,9,100,4,128,Band - Song</body></html>"));
        Activity screen = open();
        // The saved single-track playlist replaces the default list.
        assertEquals(Arrays.asList("Radio | On air"), AppRunner.rows(screen));
        trackInfo(screen, 0);
        awaitLookup();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 5 (4 unique)\nMost listeners: 9\nListener limit: 100\nBitrate: 128 kbit/s",
            text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void failedStatusLookupToastsAndThatServerIsNotAskedAgain() throws Exception {
        savePlaylist(stream(404, "not found"));
        Activity screen = open();
        trackInfo(screen, 0);
        awaitLookup();
        // A 404 from the status page gives this toast and no info dialog, so the latest dialog is
        // still the progress dialog.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The server has no status page: the track's own info shows without asking it again.
        trackInfo(screen, 0);
        awaitLookup();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio (hidden) On air", text(info, R.id.title_text) + " " + text(info, R.id.shoutcast_text) + " "
            + text(info, R.id.description_text));
        // The failed first lookup was the only request; the second lookup showed the track's own
        // info without one.
        assertEquals(1, statusRequests.get());
    }
}
