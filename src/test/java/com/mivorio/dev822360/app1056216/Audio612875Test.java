/*
 * Tests the Audio612875 screen through Robolectric, driving it with taps, long-press menus,
 * options items and touch events. The screen's services come from the shared AppRunner. A local
 * HttpServer serves a 4000-byte track and a status page whose body a test can switch off by
 * setting statusPage to null, which makes the server answer 404. Most tests write the playlist
 * JSON straight into the app's private file before launching, so the rows and track addresses are
 * known. Every action is followed by runner.settle(). The track-info and delete checks also poll
 * with short sleeps until the asynchronous result shows up.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The Audio612875 screen driven as a user does, with its real services and tracks served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio612875Test {
    /**
     * Name of the playlist file the screen reads at launch and writes on first run.
     */
    private static final String PLAYLIST_FILE = "Audio612875_playlist.json";
    private HttpServer server;
    private String track;
    private String stream;
    /**
     * Read on each request, so setting it to null mid-test changes the answer of the next lookup
     * without restarting the server.
     */
    private String statusPage = "<html><body>5,1,9,100,4,128,Band - Song</body></html>";
    /**
     * Created in setUp and closed in tearDown.
     */
    private AppRunner runner;
    /**
     * Replaced on each launch, so helpers always act on the newest screen.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // External storage is mounted by default; one test later removes it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 4000-byte body; the download test checks that the cached copy has this length.
        server.createContext("/track.mp3", exchange -> answer(exchange, 200, new byte[4000]));
        // A null page gives 404 with an empty body, which answer sends with no content.
        server.createContext("/7.html", exchange -> answer(exchange, statusPage == null ? 404 : 200,
            statusPage == null ? new byte[0] : statusPage.getBytes("UTF-8")));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        track = base + "/track.mp3";
        // Nothing serves /stream; it is only an address, used for the live entry's share text and
        // status lookup.
        stream = base + "/stream";
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.close();
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        // HttpServer treats a length of 0 as chunked, so an empty body is sent as -1, meaning no
        // body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The playlist as the manager saves it: a bundled tone, the served track and the served stream. */
    private void savePlaylist() throws Exception {
        // The order array and currentIndex -1 describe a playlist with nothing selected, and each
        // track has a type of asset, http or live.
        String json = "{\"id\":\"" + Audio612875.class.getName() + "\",\"name\":\"n\",\"shuffleMode\":\"SEQUENTIAL\","
            + "\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"order\":[0,1,2],\"tracks\":["
            + "{\"uri\":\"tone.ogg\",\"type\":\"asset\",\"title\":\"Tone\",\"description\":\"Bundled\"},"
            + "{\"uri\":\"" + track + "\",\"type\":\"http\",\"title\":\"Track\",\"description\":\"Served\"},"
            + "{\"uri\":\"" + stream + "\",\"type\":\"live\",\"title\":\"Radio\",\"description\":\"Live\"}]}";
        // Private mode replaces any file the screen saved earlier, so a later launch reads these
        // three tracks.
        try (OutputStream out = runner.app.openFileOutput(PLAYLIST_FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private Activity launch() throws Exception {
        // Each call builds a new activity through the runner, while the runner's services keep
        // their state.
        screen = runner.launch(Audio612875.class.getName()).get();
        return screen;
    }

    private RecyclerView list() {
        return AppRunner.find(screen.getWindow().getDecorView(), RecyclerView.class);
    }

    /**
     * Row index is the list's child index, so it matches the playlist position only for rows on
     * screen.
     */
    private void tap(int row) {
        list().getChildAt(row).performClick();
        runner.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.settle();
    }

    /**
     * Simulates an options menu pick, then runs the posted work.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runner.settle();
    }

    /** Long-presses a row and picks the context-menu entry; returns the entries the menu had. */
    private String longPress(int row, String entry) {
        assertTrue(list().getChildAt(row).performLongClick());
        runner.settle();
        // The row menu is a framework AlertDialog, unlike the info dialog, which trackInfo waits
        // for.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String label = items.getAdapter().getItem(i).toString();
            entries.append(entries.length() > 0 ? ", " : "").append(label);
            if (label.equals(entry))
                shadowOf(items).performItemClick(i);
        }
        runner.settle();
        return entries.toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return runner.service(AudioService.class);
    }

    /** The track info dialog once its lookup has reported: its visible texts, "-" for a hidden one. */
    private String trackInfo() throws Exception {
        // Waits up to 200 × 50 ms, ten seconds in all, for the support-library info dialog to
        // replace the row menu as the latest dialog.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(50);
            runner.settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // Fixed order: title, artist, album, year, status, description.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.append(texts.length() > 0 ? " | " : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return texts.toString();
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedOnFirstRunAndFromTheSavedFileAfter() throws Exception {
        // With no saved file, the rows come from the screen's defaults and the file is written.
        launch();
        assertEquals("Playlist 612875", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone | A short bundled tone", "Sample track | A track to download",
            "Live stream | A live radio stream"), AppRunner.rows(screen));
        assertTrue(screen.getFileStreamPath(PLAYLIST_FILE).exists());

        // Overwrites the saved file, so the second launch reads it instead of the defaults.
        savePlaylist();
        launch();
        assertEquals(Arrays.asList("Tone | Bundled", "Track | Served", "Radio | Live"), AppRunner.rows(screen));
    }

    @Test
    public void playsPausesWithTheTimeBlinkingSkipsSeeksAndStops() throws Exception {
        savePlaylist();
        launch();
        // Before any tap, the title view shows the placeholder.
        assertEquals("No track", text(R.id.track_title));
        tap(0);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Tone", text(R.id.track_title));
        // The tone reports one minute, which the half-width touch below turns into 30 seconds.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Two samples 500 ms apart differ while paused, which shows the current time blinking.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // Down and up at half the bar's width: half of 60000 ms gives 30000 ms, shown as "0:30".
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, 1, 0));
        runner.settle();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleTheModesAndKeepThem() throws Exception {
        launch();
        // A track is started first so that the player holds a playlist when the modes are read
        // back from it.
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // The repeat indicator moves from OFF to ONE_TRACK, then ALL_TRACKS, then OFF, with one
        // toast per step.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // A new screen takes the modes from the preferences.
        launch();
        // Tapping a row on the new screen makes the player take its playlist with the modes stored
        // by the last screen.
        tap(1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        // The shadow retriever matches by data source, so the tags are keyed to the track's
        // address with no headers.
        DataSource source = DataSource.toDataSource(track, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        savePlaylist();
        launch();
        longPress(1, "Track info");
        // Tags fill title, artist, album and year, the status line stays hidden, and the
        // description comes from the playlist.
        assertEquals("Tune | Band | Album | 2001 | - | Served", trackInfo());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        savePlaylist();
        launch();
        longPress(2, "Track info");
        // The expected text is built with the platform line separator, which is what the screen
        // joins its lines with.
        String nl = System.getProperty("line.separator");
        // Title, blank line, then the song from the status page; the file tags are hidden, and the
        // status figures are 5 listeners, 4 unique, peak 9, limit 100, 128 kbit/s.
        assertEquals("Radio" + nl + nl + "Band - Song | - | - | - | The stream is online." + nl + "Listeners: 5 (4 unique)" + nl
            + "Most listeners: 9" + nl + "Listener limit: 100" + nl + "Bitrate: 128 kbit/s | Live", trackInfo());
    }

    /** This screen's own flow answers a failed lookup with the track's own title and description. */
    @Test
    public void failedLookupsShowTheTracksOwnInfo() throws Exception {
        // Reading this source's tags throws, so the lookup for the track fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track, new HashMap<String, String>()),
            new IllegalArgumentException("unreadable"));
        savePlaylist();
        launch();
        longPress(1, "Track info");
        assertEquals("Track | - | - | - | - | Served", trackInfo());

        // The page now answers 404, and a new screen is launched before the stream's lookup.
        statusPage = null;
        launch();
        longPress(2, "Track info");
        // Only the playlist's title and description are shown; every looked-up field stays hidden.
        assertEquals("Radio | - | - | - | - | Live", trackInfo());
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() throws Exception {
        savePlaylist();
        launch();
        menu(R.id.share);
        // With nothing playing, the options share sends the generic text.
        assertEquals("Listening to Audio Playlists", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track " + track, share.getStringExtra(Intent.EXTRA_TEXT));
        // Playing the live stream makes the options share name it and its address.
        tap(2);
        menu(R.id.share);
        assertEquals("Listening to Radio " + stream, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndRefusesALiveStreamOrNoStorage() throws Exception {
        AppOpsManager ops = (AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts denied, so the first pick asks for it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        longPress(0, "Set as notification sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, the app needs your permission to change system settings.",
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        runner.settle();
        // The settings screen is opened for a result, and the flow resumes in the result handler.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result arrives, so the check after the settings screen passes and the
        // flow moves on to storage.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runner.settle();
        // Storage is asked for only after settings are granted, and only write access is
        // requested.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[android.permission.WRITE_EXTERNAL_STORAGE]", Arrays.toString(storage.requestedPermissions));
        shadowOf(runner.app).grantPermissions(storage.requestedPermissions);
        // Passes back the same request code, so the screen's handler matches its own request.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        runner.settle();
        // The default sound of that type plays the bundled tone.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()),
                SetRingtoneServiceTest.defaultSound(screen, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream is refused for the alarm sound by toast, with the permissions already
        // granted.
        longPress(2, "Set as alarm sound");
        assertEquals("A live stream can't be the alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, even the bundled tone cannot be set, and a toast names the missing
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: there is no storage to save it in.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysTheCachedCopyControlsItAndDeletesIt() throws Exception {
        savePlaylist();
        launch();
        // These are the entries for an http track that is neither cached nor playing; Pause and
        // Stop appear only later, once the track plays.
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Download and play, "
            + "Download, Cancel the download, Delete the downloaded copy, Play, Play from the start", longPress(1, "Download"));
        AudioCacheService cache = runner.service(AudioCacheService.class);
        assertTrue(cache.isCached(track));
        // The copy holds the whole served body.
        assertEquals(4000, new File(cache.getCachePath(track)).length());

        longPress(1, "Play");
        assertEquals(AudioService.State.Playing, player().getState());
        assertFalse(player().isStreaming());
        // Three seconds of idle time advance the position by at least 3000 ms.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(player().getPosition() >= 3000);
        longPress(1, "Play from the start");
        // Playing from the start resets the position to under a second.
        assertTrue(player().getPosition() < 1000);
        longPress(1, "Pause");
        assertEquals(AudioService.State.Paused, player().getState());
        longPress(1, "Stop");
        assertEquals(AudioService.State.Stopped, player().getState());

        longPress(1, "Delete the downloaded copy");
        // Deletion finishes in the background, so the test polls up to 100 × 50 ms, five seconds
        // in all.
        for (int i = 0; i < 100 && cache.isCached(track); i++) {
            Thread.sleep(50);
            runner.settle();
        }
        assertFalse(cache.isCached(track));

        // Download and play both recaches the track and plays the local copy.
        longPress(1, "Download and play");
        assertTrue(cache.isCached(track));
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Track", text(R.id.track_title));
        assertFalse(player().isStreaming());
    }

    @Test
    public void refreshExpandsThePlaylistFromItsTracksAgain() throws Exception {
        try (OutputStream out = runner.app.openFileOutput(PLAYLIST_FILE, Context.MODE_PRIVATE)) {
            // A one-track file with a stale title, so the refresh visibly replaces it.
            out.write(("{\"id\":\"" + Audio612875.class.getName() + "\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"currentIndex\":-1,\"order\":[0],\"tracks\":[{\"uri\":\"" + track + "\",\"type\":\"http\",\"title\":\"Old\"}]}").getBytes("UTF-8"));
        }
        launch();
        assertEquals(1, AppRunner.rows(screen).size());
        // Refresh drops the saved track and rebuilds the screen's three default rows.
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Tone | A short bundled tone", "Sample track | A track to download",
            "Live stream | A live radio stream"), AppRunner.rows(screen));
    }
}
