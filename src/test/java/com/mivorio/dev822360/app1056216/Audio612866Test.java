/*
 * Drives the Audio612866 screen through AppRunner, which launches it from its launcher entry and
 * runs the real AudioService and AudioCacheService. A local HttpServer serves an eight-byte track
 * at /track1.mp3 and a stream status page at /7.html. Helpers write a saved playlist of a bundled
 * clip, the served file and a live stream, then tap views, click options-menu items or pick
 * context-menu entries by label, settling the app after each step. Tests then read rows, player
 * views, service state, toasts, shared preferences and started intents. tearDown closes the runner
 * so that no screen or service outlives its test.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The screen Audio612866 driven as a user does: launched from its launcher entry, with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio612866Test {
    /**
     * AppRunner.P is the package prefix, so this is the screen's full class name for reflection.
     */
    private static final String SCREEN = AppRunner.P + "Audio612866";
    /**
     * The body served for the http track; the download test compares the saved copy's length with
     * it.
     */
    private static final byte[] TRACK = {1, 2, 3, 4, 5, 6, 7, 8};

    private AppRunner runner;
    private HttpServer server;
    private String base;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * An empty page makes the handler answer 404; otherwise it answers 200 with this page, which
     * the dialog shows as 5 listeners, 4 unique, 9 most, a limit of 100, 128 kbit/s and the song
     * "Band - Song".
     */
    private String statusPage = "<html><body>5,1,9,100,4,128,Band - Song</body></html>";

    @Before
    public void setUp() throws Exception {
        // Storage starts mounted, so the ringtone and download paths find somewhere to save; one
        // test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The http track: eight bytes with an audio content type.
        server.createContext("/track1.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = statusPage.getBytes("UTF-8");
            // A length of -1 sends no body, so writing the empty page's zero bytes adds nothing.
            exchange.sendResponseHeaders(statusPage.isEmpty() ? 404 : 200, statusPage.isEmpty() ? -1 : page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The runner's constructor makes every media source play for 60 seconds and binds the real
        // audio services.
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        // Ends the launched screens and running services, so that none of them hears the next
        // test's broadcasts.
        runner.close();
        server.stop(0);
    }

    /** The screen's saved playlist, as its PlaylistManager writes it, with its tracks on the test server. */
    private void savePlaylist(String... titles) throws Exception {
        // The arrays run in parallel, one entry per track, so titles must hold exactly three
        // names.
        Playlist playlist = new Playlist.PlaylistExpander(SCREEN, "Audio612866/playlist_1056216_822360_612866")
                .addTracks(new String[]{"tone.ogg", base + "/track1.mp3", base + "/live"}, titles,
                        new String[]{"Bundled", "Served", "On air"}, new String[]{"asset", "http", "live"}).build();
        // Saved under the file name the screen loads on launch, replacing its built-in tracks.
        new Playlist.PlaylistLoader(playlist).save(runner.app, "Audio612866_playlist.json");
    }

    private Audio612866 launch() throws Exception {
        // The controller is not kept here; runner.close ends every screen the runner launched.
        return runner.<Audio612866>launch(SCREEN).get();
    }

    private static View row(Activity screen, int position) {
        // position is an index among laid-out children, which matches the adapter position while
        // the list is at its top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Settling runs any service start the tap issued and delivers its broadcasts before the
        // test reads the screen.
        runner.settle();
    }

    private void menu(Activity screen, int id) {
        // clickMenuItem calls the screen's options-menu handler directly, without opening the
        // menu.
        shadowOf(screen).clickMenuItem(id);
        runner.settle();
    }

    /** Long-presses a row and picks the context-menu entry with this label (none: 0); gives the entries' labels. */
    private java.util.List<String> contextMenu(Activity screen, int position, int label) {
        // performLongClick returns true only when a listener handled the press, so a row without a
        // context menu fails here.
        assertTrue(row(screen, position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = ((android.app.AlertDialog) menu).getListView();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            labels.add(entries.getAdapter().getItem(i).toString());
        // Label 0 only reads the entries, then dismisses the menu without choosing one.
        if (label == 0) {
            menu.dismiss();
            return labels;
        }
        // The label is resolved through the screen's resources, so the match follows the text the
        // menu shows.
        assertTrue(labels.contains(screen.getString(label)));
        // The entry is clicked by its index, found from its label, so the menu's order may change
        // without breaking the tests.
        shadowOf(entries).performItemClick(labels.indexOf(screen.getString(label)));
        runner.settle();
        return labels;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window, toolbar included.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The track info dialog after the lookup finished, or null when none is shown. */
    private View trackInfo(Audio612866 screen) throws Exception {
        // infoTask is the screen's background lookup; waiting up to 20 seconds for it means the
        // dialog has been posted by the time settle runs. A failed or timed-out task throws and
        // fails the test.
        if (screen.infoTask != null)
            screen.infoTask.get(20, TimeUnit.SECONDS);
        runner.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // title_text's root view is the whole dialog tree, so later lookups can find any of its
        // fields.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text).getRootView() : null;
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the app-op that decides whether the app may change system settings, which the
        // ringtone flow checks before asking for storage.
        shadowOf((android.app.AppOpsManager) runner.app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), runner.app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Closes the track info dialog with its button. Robolectric prepares a managed dialog only when it creates it (a
     * device prepares it on each show), so the dialog is removed for the next one to be made afresh.
     */
    private void closeTrackInfo(Audio612866 screen) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        runner.settle();
        // The dialog's button clears the screen's flag before the dialog goes.
        assertFalse(screen.showingTrackInfo);
        // Id 2 is the managed track info dialog that the screen shows.
        screen.removeDialog(2);
    }

    @Test
    public void opensWithItsPlaylistExpandedThenSaved() throws Exception {
        Audio612866 screen = launch();
        assertEquals("[Tone | A short bundled tone, Sample track | A track to download, Live stream | A live radio stream]",
                AppRunner.rows(screen).toString());
        assertTrue(runner.app.getFileStreamPath("Audio612866_playlist.json").isFile());

        savePlaylist("Clip", "Song", "Radio");
        assertEquals("[Clip | Bundled, Song | Served, Radio | On air]", AppRunner.rows(launch()).toString());
    }

    @Test
    public void playsPausesBlinksSeeksAndMoves() throws Exception {
        savePlaylist("Clip", "Song", "Radio");
        Audio612866 screen = launch();
        AudioService service = runner.service(AudioService.class);
        row(screen, 0).performClick();
        runner.settle();
        // The tapped row starts playback through AudioService.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Clip", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        android.widget.SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged to 30000 ms, half of the 60-second
        // track, so the current time reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runner.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        contextMenu(screen, 0, R.string.audio_context_menu_restart);
        // Below 1000 ms because playback may run on a little after the restart.
        assertTrue(service.getPosition() < 1000);

        // next moves from Clip to Song, and prev moves back.
        tap(screen, R.id.next);
        assertEquals("Song", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Clip", text(screen, R.id.track_title));
        menu(screen, R.id.stop);
        // Stopping shows play again, as pausing did.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleTheModes() throws Exception {
        Audio612866 screen = launch();
        // The modes persist as enum names in the preferences named after the AudioActivity class.
        android.content.SharedPreferences modes = runner.app.getSharedPreferences(AppRunner.P + "AudioActivity", 0);
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        // Repeat cycles from off through one track and all tracks back to off, and each tap toasts
        // and stores the new mode.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            tap(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes.getString("REPEAT_MODE", null));
        }
        // The menu item sets the mode directly, and the service takes it up too.
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        savePlaylist("Clip", "Song", "Radio");
        Audio612866 screen = launch();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The progress dialog is searched among all the dialogs shown, because the info dialog
        // becomes the latest once the lookup ends.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog
                && "Getting track info…".equals(shadowOf((android.app.ProgressDialog) d).getMessage().toString())));
        View info = trackInfo(screen);
        assertEquals("Clip", text(info, R.id.title_text));
        assertEquals("Bundled", text(info, R.id.description_text));
        // A track that is not a stream hides the status text.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(screen);

        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        info = trackInfo(screen);
        // The stream's playlist title, a blank line, then the song from the status page.
        assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 5 (4 unique)\nMost listeners: 9\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStatusLookupShowsTheTrackAndIsNotRepeated() throws Exception {
        // An empty page makes the server answer 404.
        statusPage = "";
        savePlaylist("Clip", "Song", "Radio");
        Audio612866 screen = launch();
        // Both rounds show only the playlist title, with the status text hidden.
        for (int i = 0; i < 2; i++) {
            contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            View info = trackInfo(screen);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            closeTrackInfo(screen);
        }
        // One request in all: after the first failure the screen does not ask again.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void sharesTheTrackOrWhatIsPlaying() throws Exception {
        savePlaylist("Clip", "Song", "Radio");
        Audio612866 screen = launch();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A row's share text is "Listening to", its title and its uri.
        assertEquals("Listening to Song " + base + "/track1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 0).performClick();
        runner.settle();
        menu(screen, R.id.share);
        // Sharing what plays, the bundled clip, gives "Listening to" and the title alone.
        assertEquals("Listening to Clip", shadowOf(runner.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneAfterThePermissionSteps() throws Exception {
        // Without the write-settings op the screen first shows a dialog whose positive button
        // sends the user to the system settings page.
        canWriteSettings(false);
        Audio612866 screen = launch();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        runner.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        // The op is allowed before the result arrives, as if the user had granted it on that page.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runner.settle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        runner.settle();
        // The default sound of that type plays the bundled tone.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.ogg").toPath()),
                SetRingtoneServiceTest.defaultSound(runner.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesALiveStreamOrMissingStorageAsASound() throws Exception {
        // Both grants are given up front, so that each toast below comes from the refusal itself.
        canWriteSettings(true);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio612866 screen = launch();
        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be the alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage unmounted the next choice fails with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: there is no storage to save it in.", ShadowToast.getTextOfLatestToast());
        // Neither refusal started a service.
        assertEquals(null, shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void downloadsATrackPlaysItsFileAndDeletesIt() throws Exception {
        savePlaylist("Clip", "Song", "Radio");
        Audio612866 screen = launch();
        String uri = base + "/track1.mp3";
        // Only an http file is offered for download; pause and stop only on the track that plays.
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Cancel the download, "
                + "Play, Play from the start, Delete the downloaded copy]", contextMenu(screen, 2, 0).toString());
        // Downloading caches the file through AudioCacheService, and the player then plays it from
        // the local copy, so isStreaming is false.
        contextMenu(screen, 1, R.string.audio_context_menu_cache);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        assertTrue(cache.isCached(uri));
        File copy = new File(cache.getCachePath(uri));
        // The saved copy holds exactly the eight served bytes.
        assertEquals(TRACK.length, copy.length());
        AudioService player = runner.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Song", text(screen, R.id.track_title));
        assertFalse(player.isStreaming());

        contextMenu(screen, 1, R.string.audio_context_menu_pause);
        assertEquals(AudioService.State.Paused, player.getState());
        contextMenu(screen, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        // Deleting removes the file, and the cache forgets the uri.
        contextMenu(screen, 1, R.string.audio_context_menu_delete_cache);
        assertFalse(copy.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        savePlaylist("Clip", "Song", "Radio");
        Audio612866 screen = launch();
        assertEquals("[Clip | Bundled, Song | Served, Radio | On air]", AppRunner.rows(screen).toString());
        // The toolbar's refresh item is fetched before the click so that its action view can be
        // checked.
        android.view.MenuItem refresh = AppRunner.find(screen.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class)
                .getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The item carries an action view while the refresh runs and loses it once settle has let
        // the work finish.
        assertNotNull(refresh.getActionView());
        runner.settle();
        assertEquals(null, refresh.getActionView());
        // A refresh replaces the saved tracks with the screen's built-in ones.
        assertEquals("[Tone | A short bundled tone, Sample track | A track to download, Live stream | A live radio stream]",
                AppRunner.rows(screen).toString());
    }

    @Test
    public void buttonsBeforeThePlaylistArrivesSayThereIsNone() throws Exception {
        // Built directly, without AppRunner, so that no playlist has arrived when next is tapped.
        org.robolectric.android.controller.ActivityController<Audio612866> screen = Robolectric.buildActivity(Audio612866.class).setup();
        screen.get().findViewById(R.id.next).performClick();
        // Ended by hand because the runner never saw this screen and close would not end it.
        screen.pause().stop().destroy();
        // The toast comes from the next tap made before any playlist arrived.
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
