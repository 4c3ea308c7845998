/*
 * Launches the Audio612885 playlist screen under Robolectric and drives playback, shuffle and
 * repeat, track info, sharing, sound settings, download caching and refresh as a user would. It
 * then checks what the screen, AudioService, AudioCacheService, preferences and files show. setUp
 * clears the manager's held playlist, mounts storage and starts a local HttpServer on a free port
 * that serves a 2000-byte track and a stream status page; base holds its address. Tests write the
 * playlist file with savePlaylist before launch and keep the ActivityController to move the screen
 * through its lifecycle. They wait on background work through trackInfo or waitUntil, which settle
 * the runner between checks.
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Audio612885 screen from its launcher entry, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio612885Test {
    private static final String SCREEN = "com.mivorio.dev822360.app1056216.Audio612885";

    private AppRunner runner;
    private HttpServer server;
    private String base;
    /**
     * This is kept so a test can pause, stop, restart and resume the same screen.
     */
    private ActivityController<Audio612885> controller;
    private Audio612885 screen;

    @Before
    public void setUp() throws Exception {
        // Clearing the held playlist keeps one set by an earlier test, as
        // opensWhileTheManagerIsBusy sets, from showing in the next.
        Audio612885_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every answer is 2000 bytes, the length the download test expects of the cached copy.
        server.createContext("/track1.mp3", exchange -> answer(exchange, 200, "audio/mpeg", new byte[2000]));
        // The live stream's status lookup reads this page. The expected dialog maps its fields to
        // listeners 5, peak 9, limit 100, unique 4, bitrate 128 and the song "Band - Song".
        server.createContext("/7.html", exchange -> answer(exchange, 200, "text/html",
                "<html><body>5,1,9,100,4,128,Band - Song</body></html>".getBytes("UTF-8")));
        server.start();
        // The port is read back from the server because it was bound to port 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The headers carry the exact body length; the 404 answers of the extra radio server use
        // this too.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The playlist file as the manager saves it, with the http file and the live stream on the test server. */
    private void savePlaylist(String liveUri) throws Exception {
        // The live URI is a parameter so a test can point the stream at a server without the
        // status page.
        String json = "{\"id\":\"" + SCREEN + "\",\"name\":\"Audio612885/playlist_1056216_822360_612885\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"order\":[0,1,2],\"tracks\":["
                + "{\"uri\":\"tone.ogg\",\"type\":\"asset\",\"title\":\"Tone\",\"description\":\"A tone\"},"
                + "{\"uri\":\"" + base + "/track1.mp3\",\"type\":\"http\",\"title\":\"Track one\",\"description\":\"A file\"},"
                + "{\"uri\":\"" + liveUri + "\",\"type\":\"live\",\"title\":\"Radio\",\"description\":\"On air\"}]}";
        // Mode 0 is Context.MODE_PRIVATE; the file lands in the files directory the screen reads
        // at launch.
        try (FileOutputStream out = runner.app.openFileOutput("Audio612885_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /**
     * Each call opens a new screen and replaces controller and screen. The earlier screen is not
     * finished.
     */
    private void launch() throws Exception {
        controller = runner.launch(SCREEN);
        screen = controller.get();
    }

    private View row(int index) {
        // The list is found by type in the window's views, and children are counted from the first
        // laid-out row.
        return AppRunner.find(screen.getWindow().getDecorView(), RecyclerView.class).getChildAt(index);
    }

    private void click(int id) {
        // performClick is true only if a click listener ran, so a button without one fails here.
        assertTrue(screen.findViewById(id).performClick());
        runner.settle();
    }

    /** Long-presses a row and picks the context-menu entry with this label. */
    private void contextMenu(int index, int label) {
        assertTrue(row(index).performLongClick());
        // The menu is the newest dialog, so nothing else may open between the long press and this
        // read.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) menu).getListView();
        String wanted = screen.getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.equals(list.getAdapter().getItem(i).toString())) {
                // The first entry whose label matches is clicked, and the runner then settles.
                shadowOf(list).performItemClick(i);
                runner.settle();
                return;
            }
        }
        // This is reached only when no entry matched, and it names the missing label.
        throw new AssertionError(wanted + " not in the menu");
    }

    private void menu(int id) {
        // clickMenuItem is false when the item is not in the options menu.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        runner.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the running track-info lookup and shows what it brings. */
    private Dialog trackInfo(int index) throws Exception {
        contextMenu(index, R.string.audio_context_menu_track_info);
        // The task is null when no lookup was started, as for a stream whose info is already
        // known. Then only the runner is settled.
        MetadataTask task = screen.trackInfoTask;
        if (task != null) {
            // The 20 s bound keeps a hung lookup from stalling the test forever.
            task.get(20, TimeUnit.SECONDS);
        }
        runner.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as "", so hidden and empty text compare the same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(), mode);
    }

    /** Waits for work that the app runs off the main thread (file deletion, the cache sync). */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of wall time, with polls every 20 ms that each settle the runner.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            runner.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String shared() {
        // Each call takes the next started activity from the app, so it must come right after the
        // action that shares.
        Intent share = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTracksAndTheSavedPlaylistAfterThat() throws Exception {
        launch();
        // The title is read from the Toolbar view itself.
        assertEquals("Playlist 612885", AppRunner.find(screen.getWindow().getDecorView(), Toolbar.class).getTitle());
        assertEquals("[Tone | A short bundled tone, Sample track | A track to download, Live stream | A live radio stream]",
                AppRunner.rows(screen).toString());
        // With no saved file, the first launch writes the bundled list to this file.
        assertTrue(runner.app.getFileStreamPath("Audio612885_playlist.json").exists());

        savePlaylist(base + "/");
        launch();
        assertEquals("[Tone | A tone, Track one | A file, Radio | On air]", AppRunner.rows(screen).toString());
    }

    @Test
    public void playsPausesSeeksStopsAndMovesBetweenTracks() throws Exception {
        savePlaylist(base + "/");
        launch();
        AudioService service = runner.service(AudioService.class);
        row(0).performClick();
        runner.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        // The three views are joined so one assertion covers the title, the start time and the
        // one-minute total.
        assertEquals("Tone 0:00 1:00", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The main looper is idled after the seek; the position must then be exactly 30000 ms and
        // show as "0:30".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // After 500 ms of pause the time is hidden, and after another 500 ms it shows again, so
        // the blink has a one-second cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Playing again leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Track one", service.getCurrentItem().title);
        assertEquals("Track one", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", service.getCurrentItem().title);

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // After a stop the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleWithAToastAndAreKept() throws Exception {
        savePlaylist(base + "/");
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Two taps on repeat give ALL_TRACKS in the service as well as in the toast.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.service(AudioService.class).getRepeatMode());
        SharedPreferences prefs = runner.app.getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity", 0);
        // The two kept values are joined into one string so a single assertion checks both.
        assertEquals("SHUFFLE ALL_TRACKS", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));

        // A new screen starts in the kept modes: the menu shows them and the indicators go on from there.
        launch();
        // Idling lets the new screen build its options menu before the menu's checked items are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS, the next tap turns repeat off, and shuffle goes from on to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTracksTags() throws Exception {
        savePlaylist(base + "/");
        launch();
        Dialog info = trackInfo(2);
        // Line separators are normalized to \n so the comparison does not depend on the platform.
        assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
        assertEquals("The stream is online.\nListeners: 5 (4 unique)\nMost listeners: 9\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text).replace(System.getProperty("line.separator"), "\n"));
        assertEquals("On air", text(info, R.id.description_text));

        // A new screen is launched so the asset lookup starts from a fresh dialog.
        launch();
        info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        // For an asset track, the status text is hidden.
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("A tone", text(info, R.id.description_text));
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() throws Exception {
        savePlaylist(base + "/");
        launch();
        menu(R.id.share);
        assertEquals("Listening to Audio Playlists", shared());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track one " + base + "/track1.mp3", shared());
        row(0).performClick();
        runner.settle();
        menu(R.id.share);
        // Once the tone plays, the menu share names it without a URI, unlike the row share of the
        // http track.
        assertEquals("Listening to Tone", shared());
    }

    @Test
    public void setsANotificationSoundAfterThePermissionSteps() throws Exception {
        savePlaylist(base + "/");
        launch();
        // The write-settings op is refused only after launch, just before the sound is picked.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // Writing settings needs the user's consent on the system's settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, which lets the storage step follow.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed to the screen directly, since Robolectric does not deliver it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runner.settle();
        // The default sound of that type plays the bundled tone.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()),
                SetRingtoneServiceTest.defaultSound(runner.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsATrackPlaysItsCachedCopyAndDeletesIt() throws Exception {
        savePlaylist(base + "/");
        launch();
        String uri = base + "/track1.mp3";
        contextMenu(1, R.string.audio_context_menu_cache);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        // contextMenu has already settled, and the copy is checked at once with its 2000 bytes.
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getCachePath(uri));
        assertEquals(2000, file.length());
        AudioService service = runner.service(AudioService.class);
        assertEquals("Track one", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        // Playback comes from the cached file, not the stream.
        assertFalse(service.isStreaming());

        // Playback is stopped before the copy is deleted.
        menu(R.id.stop);
        contextMenu(1, R.string.audio_context_menu_delete_cache);
        // Deletion runs off the main thread, so the test polls until the cache no longer counts
        // the URI.
        waitUntil(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void aCachedCopyThatIsGoneIsNoLongerCountedWhenTheScreenComesBack() throws Exception {
        savePlaylist(base + "/");
        launch();
        String uri = base + "/track1.mp3";
        contextMenu(1, R.string.audio_context_menu_download);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        assertTrue(cache.isCached(uri));
        // The screen is taken off screen before the copy is deleted, so the deletion happens
        // behind its back.
        controller.pause().stop();
        assertTrue(new File(cache.getCachePath(uri)).delete());
        // Back on screen, the screen binds the cache again and brings its tracks' states in line with the files.
        controller.restart().resume();
        runner.settle();
        // The sync of the cache with the files runs in the background and is polled until it drops
        // the URI.
        waitUntil(() -> !cache.isCached(uri));
    }

    @Test
    public void refreshExpandsThePlaylistFromItsTracksAgain() throws Exception {
        savePlaylist(base + "/");
        launch();
        assertEquals("[Tone | A tone, Track one | A file, Radio | On air]", AppRunner.rows(screen).toString());
        // Refresh replaces the saved titles with the bundled list.
        menu(R.id.refresh);
        assertEquals("[Tone | A short bundled tone, Sample track | A track to download, Live stream | A live radio stream]",
                AppRunner.rows(screen).toString());
    }

    @Test
    public void aRingtoneIsRefusedForALiveStreamOrWithoutStorage() throws Exception {
        savePlaylist(base + "/");
        launch();
        // Storage is granted so the refusals come from the track's type and from the unmounted
        // state.
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: there is no storage to save it in.", ShadowToast.getTextOfLatestToast());
        // Neither refusal set a default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        HttpServer radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array is used because a lambda can change an element but not a captured
        // local; it counts requests to the radio server.
        final int[] asked = new int[1];
        radio.createContext("/", exchange -> {
            asked[0]++;
            // Every path answers 404, so this stream has no status page.
            answer(exchange, 404, "text/plain", "no".getBytes());
        });
        radio.start();
        try {
            savePlaylist("http://127.0.0.1:" + radio.getAddress().getPort() + "/");
            launch();
            Dialog info = trackInfo(2);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
            ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A second lookup is answered from what is already known and does not hit the radio
            // server again.
            trackInfo(2);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Exactly one request reached the server across both lookups.
            assertEquals(1, asked[0]);
        } finally {
            // The extra server is stopped even when an assertion fails.
            radio.stop(0);
        }
    }

    @Test
    public void withNoPlaylistYetTheButtonsSaySo() throws Exception {
        // A launcher intent with no saved file and nothing held gives a screen with no playlist.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(runner.app, Audio612885.class);
        // setup runs the screen through create, start and resume without AppRunner.
        screen = Robolectric.buildActivity(Audio612885.class, launcher).setup().get();
        assertTrue(screen.findViewById(R.id.next).performClick());
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWhileTheManagerIsBusy() throws Exception {
        // While the manager is at work, the screen shows the playlist it holds.
        SharedPreferences status = runner.app.getSharedPreferences(
                "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager", 0);
        // commit writes the status at once, before the screen reads it at launch.
        status.edit().putString("STATUS", "LOADING").commit();
        // The held playlist has one asset track, so the row shows it and not the bundled or saved
        // list.
        Audio612885_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(SCREEN, "held").addTracks(
                new String[] {"tone.ogg"}, new String[] {"Held"}, new String[] {"By the manager"}, new String[] {"asset"}).build());
        launch();
        assertEquals("[Held | By the manager]", AppRunner.rows(screen).toString());

        // A refresh cut off with the app's process leaves the status at EXPANDING and the manager with none.
        Audio612885_PlaylistManager.setCurrentPlaylist(null);
        status.edit().putString("STATUS", "EXPANDING").commit();
        savePlaylist(base + "/");
        launch();
        // With the status EXPANDING and nothing held, the screen shows the saved file.
        assertEquals("[Tone | A tone, Track one | A file, Radio | On air]", AppRunner.rows(screen).toString());
    }
}
