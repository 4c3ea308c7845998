/*
 * Tests the Audio612868 playlist screen through Robolectric, launching it with the shared
 * AppRunner and working it by taps, long-presses, option items and seek-bar events. Before each
 * test, a local HttpServer on an ephemeral port serves a 2000-byte track and a status page. Most
 * tests first write a playlist whose http and live entries point at that server, then launch the
 * screen. After each action the test calls runner.settle(), and only then reads state back from
 * the views, the toasts, the preferences, the cache service and the AudioService that the runner
 * hands out.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

/** The Audio612868 screen, driven from its launcher entry as a user drives it, with its tracks on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio612868Test {
    /**
     * Class name that launch passes to the runner, and the playlist id used when savePlaylist
     * builds the saved file.
     */
    private static final String SCREEN = Audio612868.class.getName();
    /**
     * One runner per test instance; its app context is where savePlaylist writes and where the
     * cache and ringtone checks read.
     */
    private final AppRunner runner = new AppRunner();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own port and contexts.
     */
    private HttpServer server;
    /**
     * Scheme, host and bound port, built after start so that saved track addresses and share texts
     * match what the server answers.
     */
    private String base;
    /**
     * Kept so the download test can run the screen through pause, stop, restart and resume on the
     * same instance.
     */
    private ActivityController<Audio612868> controller;
    private Audio612868 screen;

    /**
     * Storage is marked mounted for every test, because the cache and ringtone flows need external
     * storage.
     */
    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lookups, downloads and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is 2000 zero bytes; the download test checks that the cached copy has exactly
        // that length.
        server.createContext("/track1.mp3", exchange -> answer(exchange, 200, new byte[2000]));
        // The comma-separated figures are what the live-stream info test expects as listener
        // counts, limit, bitrate and song.
        server.createContext("/7.html", exchange -> answer(exchange, 200,
                "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes("UTF-8")));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends the status with the exact body length and then the body; the try block closes the
     * response stream, which ends the exchange.
     */
    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The screen's saved playlist, as its manager writes it, with the http file and the live stream on the test server. */
    private void savePlaylist(String live) throws IOException {
        // The three parallel arrays give uri, title, description and type per track, so index 0 is
        // the asset, 1 the http track and 2 the live stream built from the caller's address.
        Playlist playlist = new Playlist.PlaylistExpander(SCREEN, null).addTracks(
                new String[]{"tone.ogg", base + "/track1.mp3", live},
                new String[]{"Tone", "Test track", "Test stream"},
                new String[]{"A short bundled tone", "A track to download", "A live radio stream"},
                new String[]{"asset", "http", "live"}).build();
        // Writes to the file name the screen loads on start, so this must run before launch to
        // take effect.
        new Playlist.PlaylistLoader(playlist).save(runner.app, "Audio612868_playlist.json");
    }

    private Audio612868 launch() throws Exception {
        // Keeps the controller as well as the activity, so later lifecycle steps reach the same
        // screen.
        controller = runner.launch(SCREEN);
        screen = controller.get();
        return screen;
    }

    /**
     * Index counts the list's laid-out children, so it matches playlist position only while all
     * rows fit on screen.
     */
    private View row(int index) {
        return AppRunner.find(screen.getWindow().getDecorView(), RecyclerView.class).getChildAt(index);
    }

    /** Long-presses a row and picks the context-menu entry with that label. */
    private void pick(int row, int label) {
        // Fails at once if the row has no long-click handler.
        assertTrue(row(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // Labels are matched against the string resource text rather than a position, so
        // reordering the menu does not break the tests.
        for (int i = 0; i < entries.getCount(); i++)
            if (entries.getItem(i).toString().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                runner.settle();
                return;
            }
        // Reached only when no entry matched, so a missing menu entry fails the test here.
        throw new AssertionError("no entry " + screen.getString(label));
    }

    /**
     * Asserts that a click listener is attached before settling the queued work.
     */
    private void press(int id) {
        assertTrue(screen.findViewById(id).performClick());
        runner.settle();
    }

    /**
     * Goes through the activity's options-item handling, as a toolbar menu pick would.
     */
    private void option(int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        runner.settle();
    }

    /**
     * Takes a root view so it works both on the screen and on a dialog's decor view.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArraysAndSavesThem() throws Exception {
        // No playlist file is saved, so the rows come from the screen's built-in arrays ("Sample
        // track", "Live stream"), and the expanded list is written to disk.
        launch();
        assertEquals("Playlist 612868", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("[Tone | A short bundled tone, Sample track | A track to download, Live stream | A live radio stream]",
                AppRunner.rows(screen).toString());
        assertTrue(new File(runner.app.getFilesDir(), "Audio612868_playlist.json").exists());
    }

    @Test
    public void playsPausesBlinksSkipsSeeksAndStops() throws Exception {
        // Base plus "/" makes the live entry point at the test server's root.
        savePlaylist(base + "/");
        launch();
        AudioService player = runner.service(AudioService.class);
        // A tap on row 0 starts the bundled tone through the service.
        assertTrue(row(0).performClick());
        runner.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Tone", player.getCurrentItem().title);
        assertEquals(player.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
        // The tone reports one minute in total, which the seek below halves to 0:30.
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // While paused, the current-time view blinks; visibility is sampled 500 ms apart after a
        // first 600 ms wait, so two samples differ.
        press(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Playing again must leave the time visible, not stuck in the hidden half of a blink.
        assertTrue(first != time.getVisibility());
        press(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next and previous follow playlist order: row 1's http track, then back to the tone.
        press(R.id.next);
        assertEquals("Test track", player.getCurrentItem().title);
        press(R.id.prev);
        assertEquals("Tone", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms shows as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runner.settle();
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Stop is an options item, not a button, and afterwards the play button shows again.
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The stream address names the test server, so the status lookup for it is answered there.
        savePlaylist(base + "/;stream.mp3");
        launch();
        assertEquals("[Tone | A short bundled tone, Test track | A track to download, Test stream | A live radio stream]",
                AppRunner.rows(screen).toString());
        // Row 2 is the live stream; asking for its info starts the status lookup before the dialog
        // fills.
        pick(2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The title view holds the track title, a blank line and the song taken from the status
        // page.
        assertEquals("Test stream\n\nSong", text(info, R.id.title_text));
        // Each figure here comes from the served page: 5 listeners, 4 unique, peak 9, limit 100,
        // 128 kbit/s.
        assertEquals("The stream is online.\nListeners: 5 (4 unique)\nMost listeners: 9\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusLookupToastsAndShowsWhatTheListKnows() throws Exception {
        // A second server with no contexts answers every path with 404, so the lookup fails.
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatusPage.start();
        try {
            // The live entry points at that failing server; it is stopped in the finally block
            // even if launch or pick throws.
            savePlaylist("http://127.0.0.1:" + noStatusPage.getAddress().getPort() + "/");
            launch();
            pick(2, R.string.audio_context_menu_track_info);
        } finally {
            noStatusPage.stop(0);
        }
        // On failure the dialog still opens with the playlist's own title, and the status text is
        // hidden.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Test stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The server has no status page, so it is not asked again.
        ShadowToast.reset();
        pick(2, R.string.audio_context_menu_track_info);
        // No new toast means the second request never reached the failed lookup.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatItIsListeningTo() throws Exception {
        savePlaylist(base + "/");
        launch();
        // With nothing playing, the share text is the generic line, not a track title.
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Audio Playlists", share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing a row gives its title and full address, here the served track.
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Test track " + base + "/track1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleTheModesAndKeepThem() throws Exception {
        launch();
        // The modes are read from this preferences file, so they outlive the screen.
        SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity", 0);
        press(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The stored values are enum names, as written on each toggle.
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        press(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Starting from OFF, each press moves ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
        // matching toast.
        for (int i = 0; i < 3; i++) {
            press(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes.getString("REPEAT_MODE", null));
        }
        // The options item sets ALL_TRACKS directly, and the service is checked to have the same
        // mode.
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListFromItsArraysAgain() throws Exception {
        savePlaylist(base + "/");
        launch();
        // The saved file wins on launch, so row 1 shows the test title.
        assertEquals("Test track | A track to download", AppRunner.rows(screen).get(1));
        option(R.id.refresh);
        // Refresh rebuilds the rows from the built-in arrays, replacing both title and address of
        // the saved entry.
        assertEquals("Sample track | A track to download", AppRunner.rows(screen).get(1));
        assertEquals("http://example.com/audio/track1.mp3", ((PlaylistAdapter) AppRunner.find(screen.getWindow().getDecorView(),
                RecyclerView.class).getAdapter()).getItem(1).uri);
    }

    @Test
    public void setsATrackAsNotificationSoundAfterThePermissionSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is denied first, so picking the sound must ask for it through a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        pick(0, R.string.audio_context_menu_notification_sound);
        // First the right to change system settings: the user agrees and the system's settings screen grants it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        // The settings screen is opened for a result, and the flow goes on in the result handler.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowed before the result arrives, so the re-check in the result handler passes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // No default notification sound is set before storage is granted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the result handler directly, as the system would after the user accepts.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runner.settle();
        // The default sound of that type plays the bundled tone.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()),
                SetRingtoneServiceTest.defaultSound(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() throws Exception {
        // Storage is granted up front, so the refusal below can only come from the track being
        // live.
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // No playlist is saved, so row 2 is the built-in live stream.
        pick(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be the ringtone.", ShadowToast.getTextOfLatestToast());
        // Refused before any service is started.
        assertTrue(shadowOf(runner.app).getNextStartedService() == null);
    }

    @Test
    public void downloadsATrackPlaysItFromItsFileAndDeletesTheCopy() throws Exception {
        // The http track points at the test server's 2000-byte file.
        savePlaylist(base + "/");
        launch();
        String uri = base + "/track1.mp3";
        // This entry downloads the track and then plays the cached copy.
        pick(1, R.string.audio_context_menu_cache);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        assertTrue(cache.isCached(uri));
        File copy = new File(cache.getCachePath(uri));
        // The copy holds the whole served body.
        assertEquals(2000, copy.length());
        AudioService player = runner.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Test track", player.getCurrentItem().title);
        // Playback reads the local file, so it is not streaming.
        assertFalse(player.isStreaming());
        // A copy deleted outside the app no longer counts once the screen is back and has synced the cache.
        assertTrue(copy.delete());
        // The cache is checked against the disk only when the screen comes back, so it is taken
        // through stop and restart.
        controller.pause().stop();
        runner.settle();
        controller.restart().start().resume();
        runner.settle();
        assertFalse(cache.isCached(uri));
        // Downloading again brings back both the file and the cache entry at the same path.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(cache.isCached(uri));
        assertTrue(copy.exists());
        // Deleting removes the file on disk and the entry in the service.
        pick(1, R.string.audio_context_menu_delete_cache);
        assertFalse(copy.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void withoutItsPlaylistYetTheButtonsSaySo() throws Exception {
        // The manager has not answered yet: the screen has no playlist.
        screen = Robolectric.buildActivity(Audio612868.class).setup().get();
        // Built without the runner, so no playlist has been loaded, and next shows the toast
        // instead of skipping.
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
