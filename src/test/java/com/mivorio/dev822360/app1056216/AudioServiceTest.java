/*
 * Drives AudioService as the screens do: send() starts it with an action intent and then advances
 * the main looper by a given number of milliseconds. recorder turns each local broadcast into a
 * string such as "STATE_CHANGED:Playing" in log, so a test can compare the exact sequence of
 * states a screen would see. setUp gives every test source a 1000 ms duration, so advancing the
 * clock is what ends a track. players records each player the service creates, and assertSource
 * reads the data source of the first one.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AudioService through the intents and broadcasts the screens use; MediaPlayer is Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.mivorio.dev822360.app1056216.";
    /**
     * Data source keys for the shadow player; setUp gives each of them media info, so these uris
     * are accepted without any network.
     */
    private static final String FILE = "/music/b.mp3", HTTP = "http://127.0.0.1/c.mp3", LIVE = "http://127.0.0.1:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix and "broadcast." to leave names such as "STATE_CHANGED", then
            // appends each present extra in a fixed order, e.g. "ERROR:Unable to play B".
            String action = intent.getAction().substring((P + "broadcast.").length());
            for (String extra : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                if (intent.hasExtra(P + "extra." + extra))
                    action += ":" + intent.getExtras().get(P + "extra." + extra);
            log.add(action);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A track read through a file descriptor gets the key "asset", so every asset track maps
        // to the one media info entry below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", FILE, HTTP, LIVE})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The registered cache is static, so a map registered by one test would otherwise stay in
        // place for the following tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller.destroy();
    }

    /** A playlist of the given uris and types, titled A, B, ... */
    private static Playlist playlist(String[] uris, String... types) {
        // Track i is titled with the letter 'A' + i, so index 1 is "B" in the now-playing text.
        String[] titles = new String[uris.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = String.valueOf((char) ('A' + i));
        return new Playlist.PlaylistExpander("com.mivorio.dev822360.app1056216.Audio612866", "n")
                .addTracks(uris, titles, titles, types).build();
    }

    private static Playlist twoTracks(Playlist.RepeatMode repeat) {
        // Track 0 is an asset and resolves to "asset"; track 1 is the file path FILE.
        Playlist playlist = playlist(new String[] {"tone.ogg", FILE}, "asset", "file");
        playlist.repeatMode = repeat;
        return playlist;
    }

    /** Starts the service with an action, as a screen does with getXAction(), and lets the main looper run for ms. */
    private void send(String action, int index, int ms) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // An index of -1 sends the bare action, as the pause, stop, next and previous buttons do.
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        idle(ms);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertSource(String expected) {
        assertEquals(DataSource.toDataSource(expected), shadowOf(players.get(0)).getDataSource());
    }

    /** Hands the playlist to the service and plays the track at index for ms; the broadcasts a screen receives. */
    private List<String> play(Playlist playlist, int index, int ms) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index, ms);
        return log;
    }

    @Test
    public void twoTracksPlayedToTheEndWithRepeatOff() {
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceReference.get());
        // With 2500 ms of idling, A plays from 0 to 1000 ms and B from 1000 to 2000 ms, and then
        // repeat OFF stops the service.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:A", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
                "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
                "STATE_CHANGED:Stopped"), play(twoTracks(Playlist.RepeatMode.OFF), 0, 2500));
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position, while the playlist keeps its last index,
        // 1.
        assertEquals(-1, service.getPosition());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplays() {
        Playlist all = twoTracks(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at B with ALL_TRACKS, B ends at 1000 ms and playback wraps to A at index 0,
        // which is still playing at 1500 ms.
        play(all, 1, 1500);
        assertEquals(0, all.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("A", service.getNowPlayingText());

        Playlist one = twoTracks(Playlist.RepeatMode.ONE_TRACK);
        // Stops the first run and clears the log, so only the second run's broadcasts are counted.
        send(service.getStopAction(), -1, 0);
        log.clear();
        // With ONE_TRACK, A starts at 0 ms and again at 1000, 2000 and 3000 ms, which gives the
        // four now-playing texts within 3500 ms.
        play(one, 0, 3500);
        List<String> texts = new ArrayList<>();
        for (String entry : log)
            if (entry.startsWith("NOW_PLAYING"))
                texts.add(entry);
        assertEquals(Collections.nCopies(4, "NOW_PLAYING_TEXT_CHANGED:A"), texts);
        assertTrue(service.isPlaying());
        assertSource("asset");
    }

    @Test
    public void shuffleFollowsThePlayOrder() {
        Playlist playlist = twoTracks(Playlist.RepeatMode.OFF);
        // After B ends at 1000 ms the test expects A at index 0 to be playing with repeat OFF, so
        // B may not come last in the shuffled order.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(playlist, 1, 1500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void pauseAndResumeWithTheNotification() {
        play(twoTracks(Playlist.RepeatMode.OFF), 0, 400);
        // While playing, the foreground notification offers Pause and Stop; after a pause its
        // first action reads Play.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pause", playing.actions[0].title.toString());
        assertEquals("Stop", playing.actions[1].title.toString());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1, 5000);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        // 400 ms were played before the pause, and 5000 more ms of idling do not move a paused
        // track to its 1000 ms end.
        assertTrue(position >= 400 && position < 1000);
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());

        log.clear();
        send(service.getPlayAction(), 0, 0);
        // Resuming a paused track sends Playing alone, with no track change or Preparing, and
        // keeps the position.
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), log);
        assertEquals(position, service.getPosition());
        // Seeking to 900 leaves 100 ms of A, so within 200 ms A ends and B is prepared and played.
        service.seekTo(900);
        idle(200);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing", "POSITION_CHANGED:900", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), log);

        send(service.getStopAction(), -1, 0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        Playlist playlist = twoTracks(Playlist.RepeatMode.OFF);
        play(playlist, 0, 100);
        // Next from the last track with repeat OFF stays on FILE, as the second next shows.
        send(service.getNextAction(), -1, 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertSource(FILE);
        assertEquals("B", service.getCurrentItem().title);
        send(service.getNextAction(), -1, 100);
        assertSource(FILE);
        send(service.getPreviousAction(), -1, 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertSource("asset");
        assertTrue(service.isPlaying());
    }

    @Test
    public void httpPlaysItsCachedCopyElseTheUrlAndLivePlaysTheStream() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both tracks typed http and live play their uri directly as long as no cache map entry
        // exists.
        Playlist playlist = playlist(new String[] {HTTP, LIVE, "/music/c.mp3"}, "http", "live", "http");
        play(playlist, 0, 100);
        assertSource(HTTP);
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1, 100);
        assertSource(LIVE);
        assertTrue(service.isStreaming());

        AudioCacheMap cache = new AudioCacheMap();
        // Marks an empty file as the cached copy of HTTP and registers the map under
        // audio_cache.dat; playing index 0 again then uses the local path, which needs its own
        // media info to be accepted.
        File copy = new File(cache.makePath(HTTP));
        assertTrue(copy.getParentFile().mkdirs() && copy.createNewFile());
        cache.setPath(HTTP, copy.getPath());
        cache.setCached(HTTP, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        send(service.getPlayAction(), 0, 100);
        assertSource(copy.getPath());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aSourceThatFailsStopsWithAnError() {
        // setDataSource throws for FILE, so B fails at once with no Preparing, and ALL_TRACKS does
        // not move on to another track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException());
        Playlist playlist = twoTracks(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 1, 100);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Stopped", "ERROR:Unable to play B"), log);

        log.clear();
        // With the playlist folder changed, track A fails to play as well and its error is the
        // last broadcast.
        playlist.folder = "missing";
        send(service.getPlayAction(), 0, 100);
        assertEquals("ERROR:Unable to play A", log.get(log.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void autoplayLoadsItsPlaylistFirst() {
        service.setPlaylist(playlist(new String[] {LIVE}, "live"));
        // The PLAY intent names a playlist id other than the current one, so the service starts
        // the load intent and stays stopped instead of playing.
        Intent load = new Intent(P + "Audio612866.PlaylistManager.action.LOAD", null, app, Audio612866_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = twoTracks(Playlist.RepeatMode.OFF);
        other.id = "other";
        // Handing over a playlist with the awaited id makes the service adopt it and play index 1
        // from the earlier intent, the file track.
        AudioService.onPlaylistLoaded(other);
        idle(100);
        assertSame(other, service.getPlaylist());
        assertSource(FILE);
        assertTrue(service.isPlaying());
    }
}
