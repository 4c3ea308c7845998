package com.mivorio.dev822360.app1056216;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: a bundled asset (under the playlist's folder), a file,
 * an http file (its cached copy when the download cache has one) or a live stream. At a track's end
 * it follows the playlist's repeat and shuffle modes. Each change goes out as a local broadcast to
 * the screens, and while a track is loaded a notification offers play/pause and stop.
 * The PlaylistManagers tell it of each playlist they load or expand:
 * when the service is playing that playlist, it takes the new copy and keeps its current track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PREFIX = "com.mivorio.dev822360.app1056216.audio.action.";
    /** The screens bind with this action. */
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev822360.app1056216.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE";
    /** With PLAY: the playlist the track belongs to, and a PendingIntent that loads it when the service holds another. */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev822360.app1056216.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev822360.app1056216.extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_PREFIX = "com.mivorio.dev822360.app1056216.broadcast.";
    /** Extras STATE (a State name) and PLAYER_TYPE. */
    public static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    /** Extra SEEK_POSITION (ms). */
    public static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    /** Extra NOW_PLAYING_TEXT. */
    public static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    /** Extra ERROR_MESSAGE. */
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_STATE = "com.mivorio.dev822360.app1056216.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev822360.app1056216.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev822360.app1056216.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE";

    /** The download cache's file that the screens make current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The service while it runs (set in onCreate, cleared in onDestroy), for the static hooks. */
    private static AudioService instance;

    private Playlist playlist;
    /** Where the next prepared track starts (ms) when auto-resume is set; both are used once. */
    public int resumePosition;
    private boolean autoResume;

    private MediaPlayer player;
    private State state = State.Stopped;
    /** The track the player holds; null when stopped. */
    private AudioItem currentItem;
    private boolean streaming;
    private PlayerType playerType = PlayerType.STREAM;
    /** A PLAY for a playlist being loaded: it plays when the load hook hands that playlist over. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /** The managers call from their worker thread; the hand-over runs on the main thread, as the service does. */
    private static void offer(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    service.play(service.pendingIndex);
                    return;
                }
                Playlist playing = service != null ? service.playlist : null;
                if (playing == null || playing == newPlaylist || !playing.isSamePlaylist(newPlaylist))
                    return;
                AudioItem current = playing.getCurrentItem();
                if (current != null)
                    newPlaylist.setCurrentIndex(newPlaylist.indexOf(current));
                service.setPlaylist(newPlaylist);
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The track plays from the network, not from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared: its position and duration are known. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its uri when it has none); "" when no track is loaded. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared or the stream has no end. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (!hasTrack())
            return;
        player.seekTo(position);
        broadcastManager.sendBroadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int before = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action))
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                else
                    playlist.previous();
                if (playlist.getCurrentIndex() != before)
                    startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at index (-1: the current one, else the first); a paused track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (state != State.Stopped && currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Prepares the playlist's current track; it starts when prepared. */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
            return;
        currentItem = item;
        player.reset();
        broadcastManager.sendBroadcast(new Intent(TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            setSource(item);
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail();
        }
    }

    private void setSource(AudioItem item) throws IOException {
        streaming = item.trackType == AudioItem.TrackType.LIVE;
        if (item.trackType == AudioItem.TrackType.ASSET) {
            String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (item.trackType == AudioItem.TrackType.HTTP) {
            String cached = getCachedPath(item.uri);
            streaming = cached == null;
            player.setDataSource(cached != null ? cached : item.uri);
        } else {
            player.setDataSource(item.uri);
        }
    }

    /** The downloaded copy of an http track, from the cache map that AudioCacheService has registered; null when none. */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache == null || !cache.isCached(uri))
            return null;
        String path = cache.getPath(uri);
        return new File(path).isFile() ? path : null;
    }

    private void stop() {
        player.reset();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /** The track cannot be played: the service stops, then tells the screens why. */
    private void fail() {
        String message = getString(R.string.audio_error_unable_to_play, getNowPlayingText());
        stop();
        broadcastManager.sendBroadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (autoResume && resumePosition > 0)
            mediaPlayer.seekTo(resumePosition);
        autoResume = false;
        resumePosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** The playlist moves on by its repeat and shuffle modes; with repeat off, the last track stops it. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == before)
            stop();
        else
            startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcastManager.sendBroadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
        if (newState == State.Stopped)
            stopForeground(true);
        else
            startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /** Play or pause (as the state asks) and stop; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (state == State.Paused)
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
        else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
