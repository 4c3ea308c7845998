/*
 * Runs the Audio612877 playlist screen under Robolectric and drives it through clicks, long
 * presses, menus and dialogs, then checks the rows, the player state, toasts, started intents,
 * kept preferences and the files it writes. Each test gets a fresh AppRunner and a local
 * HttpServer on a free port, and base holds that server's address so saved playlists can point at
 * it. savePlaylist has to run before launch, because the screen reads its playlist file when it
 * opens. Work that finishes off the main thread is awaited with waitFor, which polls and lets the
 * runner settle between checks.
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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Audio612877 screen's jobs, driven as a user does, with its network tracks on a server at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio612877Test {
    private static final String SCREEN = "com.mivorio.dev822360.app1056216.Audio612877";
    /**
     * Body of every /track.mp3 answer; the download test compares the cached copy's length with
     * this 4000.
     */
    private static final byte[] TRACK = new byte[4000];

    private AppRunner runner;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Storage starts mounted, so the sound tests fail only where a test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new AppRunner();
        // Port 0 lets the system pick a free port, so base is read back from the bound address and
        // not fixed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Content-Length sent is TRACK.length, so a complete download is exactly 4000 bytes.
        server.createContext("/track.mp3", exchange -> answer(exchange, 200, "audio/mpeg", TRACK));
        // The live track's status lookup reads this page. The track-info test expects its fields
        // to come back as listeners 12, peak 40, limit 100, unique 9, bitrate 128 and the song
        // "Song A". aFailedStatusLookupShowsTheStreamTitleOnly removes this context to make the
        // lookup fail.
        server.createContext("/7.html", exchange -> answer(exchange, 200, "text/html",
            "<html><body>12,1,40,100,9,128,Song A</body></html>".getBytes("UTF-8")));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test binds a new one.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The headers carry the exact body length, so the client knows when the body has ended.
        exchange.sendResponseHeaders(code, body.length);
        // Closing the response body ends the exchange; without it the client would keep waiting.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The screen's saved playlist, as its manager writes it: the bundled tone, an http track and a live stream. */
    private void savePlaylist(String json) throws IOException {
        // null stands for the default list of three tracks, one of each type: asset, http and
        // live. Its titles differ from the bundled ones, which shows whether the saved file or a
        // fresh expansion was used.
        if (json == null)
            json = "{\"id\":\"" + SCREEN + "\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,"
                + "\"order\":[0,1,2],\"tracks\":[{\"uri\":\"tone.ogg\",\"type\":\"asset\",\"title\":\"Tone\",\"description\":\"Bundled\"},"
                + "{\"uri\":\"" + base + "/track.mp3\",\"type\":\"http\",\"title\":\"Song\",\"description\":\"On the server\"},"
                + "{\"uri\":\"" + base + "/\",\"type\":\"live\",\"title\":\"Radio\",\"description\":\"Live\"}]}";
        // The screen reads this file name from its files directory, and the first test checks that
        // the screen itself creates it.
        try (OutputStream out = new FileOutputStream(new File(runner.app.getFilesDir(), "Audio612877_playlist.json"))) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private Audio612877 launch() throws Exception {
        return runner.<Audio612877>launch(SCREEN).get();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // This polls at most 200 times at 50 ms, about 10 s, and settles the runner after each
        // sleep so posted work can run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            runner.settle();
        }
        // This checks once more after the loop, so a timeout fails the test rather than passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private static View row(Activity screen, int position) {
        // getChildAt counts laid-out children, so position matches the list position only while
        // the list is unscrolled from its first row.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row: the labels of its context menu. */
    private static List<String> contextMenu(Activity screen, int position) {
        // performLongClick is true only if a long-click listener handled the press, which is how
        // the context menu gets opened.
        assertTrue(row(screen, position).performLongClick());
        // The menu is read from the newest dialog, so this must run right after the long press,
        // before any other dialog opens.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            labels.add(items.getAdapter().getItem(i).toString());
        return labels;
    }

    /** Long-presses a row and picks the entry with this label. */
    private void pick(Activity screen, int position, int label) {
        // indexOf gives -1 when the label is missing, and the assertion then fails with the label
        // as its message.
        int index = contextMenu(screen, position).indexOf(screen.getString(label));
        assertTrue(screen.getString(label), index >= 0);
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The click goes through the list with the entry's adapter id, as a tap on that row would.
        items.performItemClick(null, index, items.getAdapter().getItemId(index));
        runner.settle();
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void canWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ALLOWED or MODE_ERRORED on the write-settings op for this app's uid and package
        // stands for the user's choice.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedThenLoadsTheSavedList() throws Exception {
        // With nothing saved yet, the screen shows the three bundled tracks and writes them to its
        // file.
        Audio612877 screen = launch();
        assertEquals("Playlist 612877", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone | A short bundled tone", "Sample track | A track to download",
            "Live stream | A live radio stream"), AppRunner.rows(screen));
        assertTrue(new File(runner.app.getFilesDir(), "Audio612877_playlist.json").exists());
        // The first screen is finished before the saved file is replaced and a second screen
        // opens.
        screen.finish();

        savePlaylist(null);
        screen = launch();
        assertEquals(Arrays.asList("Tone | Bundled", "Song | On the server", "Radio | Live"), AppRunner.rows(screen));
    }

    @Test
    public void playsPausesWithTheTimeBlinkingSeeksStepsAndStops() throws Exception {
        // The saved list is used here, so the second track is the server's /track.mp3.
        savePlaylist(null);
        Audio612877 screen = launch();
        AudioService player = runner.service(AudioService.class);
        row(screen, 0).performClick();
        runner.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Tone", text(screen, R.id.track_title));
        // "1:00" is the tone's length, shown as minutes and seconds.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runner.settle();
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        // Four 250 ms steps cover one second of the pause, with one visibility sample per step.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            blinks.add(time.getVisibility());
        }
        // This passes only if the time went invisible and came back visible later, which is a
        // blink and not a time that is simply hidden.
        assertTrue(blinks.toString(), blinks.contains(View.INVISIBLE) && blinks.lastIndexOf(View.VISIBLE) > blinks.indexOf(View.INVISIBLE));

        screen.findViewById(R.id.play).performClick();
        runner.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The fromUser value true makes this a user seek; 30000 ms shows as "0:30". The player
        // position is checked with >= because playback goes on after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runner.settle();
        assertEquals("0:30", text(screen, R.id.time_current));
        assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= 30000);

        screen.findViewById(R.id.next).performClick();
        runner.settle();
        // In SEQUENTIAL order, next after the tone is the http track "Song", and prev brings the
        // tone back.
        assertEquals("Song", player.getCurrentItem().title);
        assertEquals("Song", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runner.settle();
        assertEquals("Tone", player.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        runner.settle();
        assertEquals(AudioService.State.Stopped, player.getState());
        // After a stop the title view is cleared to an empty string.
        assertEquals("", text(screen, R.id.track_title));
    }

    /**
     * This overload handles the Activity arguments, since an Activity is not a View.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuToggleTheKeptModes() throws Exception {
        Audio612877 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Shuffle starts off, so one tap turns it on.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The order of the toasts shows that the repeat indicator cycles current track, all
        // tracks, off, and ends back where it began.
        String[] repeats = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (String toast : repeats) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // The menu then sets repeat to all tracks after the indicator had turned it off.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        android.content.SharedPreferences prefs =
            screen.getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity", Activity.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.finish();

        screen = launch();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // On a new screen, turning shuffle off through the menu leaves the kept repeat mode
        // unchanged.
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheStatusOfALiveStream() throws Exception {
        savePlaylist(null);
        Audio612877 screen = launch();
        pick(screen, 0, R.string.audio_context_menu_track_info);
        // showingTrackInfo turns true once the lookup has shown its dialog, and false again after
        // the positive button.
        waitFor(() -> screen.showingTrackInfo);
        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // For an asset track, the dialog shows the saved title and description.
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Bundled", text(info, R.id.description_text));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        assertFalse(screen.showingTrackInfo);
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        pick(screen, 2, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        Dialog stream = ShadowDialog.getLatestDialog();
        // For the live track, the title joins the track title and the song named on the status
        // page with a blank line between them.
        assertEquals("Radio\n\nSong A", text(stream, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nMost listeners: 40\nListener limit: 100\n"
            + "Bitrate: 128 kbit/s", text(stream, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStatusLookupShowsTheStreamTitleOnly() throws Exception {
        savePlaylist(null);
        // Without the status page, the lookup for the live track fails.
        server.removeContext("/7.html");
        Audio612877 screen = launch();
        pick(screen, 2, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        // The status text is hidden rather than shown empty, and the description stays.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live", text(info, R.id.description_text));
    }

    /**
     * This overload reads views inside a dialog's own window.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void sharesTheListeningToTextFromTheMenus() throws Exception {
        savePlaylist(null);
        Audio612877 screen = launch();
        pick(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text from a row is "Listening to", then the track's title and its URI.
        assertEquals("Listening to Song " + base + "/track.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        // The options-menu share, with nothing playing, names the app instead of a track.
        assertEquals("Listening to Audio Playlists", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheBundledToneAsNotificationSoundAfterThePermissionSteps() throws Exception {
        // Write-settings is refused first, so picking the sound opens the rationale dialog.
        canWriteSettings(false);
        Audio612877 screen = launch();
        pick(screen, 0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle();
        // The positive button sends the user to the system page for modifying settings, and its
        // result is what comes back next.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        canWriteSettings(true);
        // The result comes back after the op is allowed; only then is the storage permission
        // requested.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver permission results by itself, so the grant is passed to the
        // screen directly.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        runner.settle();
        // The default sound of that type plays the bundled tone.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()),
                SetRingtoneServiceTest.defaultSound(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesALiveStreamAsASoundAndASoundWithoutStorage() throws Exception {
        // Both permissions are granted here, so the two refusals can only come from the track's
        // type and the storage state.
        canWriteSettings(true);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio612877 screen = launch();
        pick(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be the alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, even the bundled tone is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: there is no storage to save it in.", ShadowToast.getTextOfLatestToast());
        // No service was started for either refusal.
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void downloadsAndPlaysATrackFromItsCachedCopyThenDeletesTheCopy() throws Exception {
        savePlaylist(null);
        Audio612877 screen = launch();
        // The asset row's menu has no Download entry; the dialog is dismissed so the next long
        // press opens its own menu.
        assertFalse(contextMenu(screen, 0).contains("Download"));
        ShadowDialog.getLatestDialog().dismiss();
        pick(screen, 1, R.string.audio_context_menu_cache);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        AudioService player = runner.service(AudioService.class);
        String uri = base + "/track.mp3";
        // A download ends with the track playing, so the test waits for playback first and then
        // checks the copy.
        waitFor(() -> player.isPlaying());
        assertTrue(cache.isCached(uri));
        File copy = new File(cache.getCachePath(uri));
        assertEquals(TRACK.length, copy.length());
        assertEquals("Song", player.getCurrentItem().title);
        // isStreaming false shows the cached file is playing and not the URL.
        assertFalse(player.isStreaming());

        assertEquals(Arrays.asList("Play", "Pause", "Stop", "Play from the start", "Delete the downloaded copy"),
            contextMenu(screen, 1).subList(7, 12));
        ShadowDialog.getLatestDialog().dismiss();
        pick(screen, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        pick(screen, 1, R.string.audio_context_menu_delete_cache);
        // Deletion finishes off the main thread, so the test waits until the file is gone.
        waitFor(() -> !copy.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsTracks() throws Exception {
        savePlaylist(null);
        Audio612877 screen = launch();
        // Refresh replaces the saved titles with the bundled ones.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runner.settle();
        assertEquals(Arrays.asList("Tone | A short bundled tone", "Sample track | A track to download",
            "Live stream | A live radio stream"), AppRunner.rows(screen));
    }

    @Test
    public void aSavedFileThatHoldsNoPlaylistIsExpandedAgain() throws Exception {
        // A file that is not a playlist is dropped, and the three bundled tracks are expanded
        // instead.
        savePlaylist("not a playlist");
        Audio612877 screen = launch();
        assertEquals(3, AppRunner.rows(screen).size());
        assertEquals("Tone | A short bundled tone", AppRunner.rows(screen).get(0));
    }
}
