/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in a volatile field and also commits it to SharedPreferences, so the static
 * getStatus helpers can read progress from any context without a service instance. A static
 * currentPlaylist holds the last playlist that was loaded, expanded or set, and expand and save
 * both work on it. Expand can chain straight into a save. A cancel request is handled in
 * onStartCommand on the main thread: it marks the active loader and expander cancelled, and
 * onHandleIntent checks for this after its work returns.
 */
package com.mivorio.dev822360.app1056216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612877_PlaylistManager extends IntentService {
    /**
     * Action strings for the requests this service handles. Only ACTION_CANCEL is acted on in
     * onStartCommand, and the other three are acted on in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent to local receivers. ERROR carries the current status name, so a
     * receiver can tell which step failed.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). A load intent that has no max-age extra uses
     * this value.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist is shared with callers of getPlaylist and setPlaylist and outlives a
     * single service instance.
     */
    private static Playlist currentPlaylist;

    public Audio612877_PlaylistManager() {super("Audio612877_PlaylistManager");}

    /**
     * The filename and id extras are added only when they are non-null. Receivers must therefore
     * expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and does no
     * I/O.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader with one built from the playlist. While the status
            // is SAVING, onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null if the read was cancelled or failed, the copy is stale, or an IO error occurs.
     * The cancelled path leaves the status as the caller set it; a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before the read, so age is measured from the start of the load.
            // Example: with a max age of 86400000 and a saved timestamp 90000000 ms before now,
            // the age exceeds the limit and the result is STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null;
            // A max age of zero or less accepts a saved playlist of any age
            long age = now - loader.timestamp;
            // A negative age means the saved timestamp is later than now. Such a copy is treated
            // as stale too, unless the max age is zero or less.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service receives the playlist here, before onHandleIntent has checked for
            // cancellation or sent its broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so another thread that calls getStatus after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service. With no stored key the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The action and broadcast constants above start with this prefix. The extra keys use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {return "com.mivorio.dev822360.app1056216.Audio612877.PlaylistManager."; }

    /**
     * A max age of 0 turns off the staleness check.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The zero is set explicitly so the one-day default in onHandleIntent does not apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Replaces the playlist that a later expand or save will use.
     */
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }

    /**
     * These checks read the persisted status, so they reflect the last step recorded even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every path in onHandleIntent broadcasts, so this must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled. Only a pending or running load is marked
        // CANCELLED when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null
                && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * This runs on the main thread as each intent arrives, before the intent is queued. A cancel
     * can therefore reach a loader or expander while onHandleIntent is still busy with an earlier
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is not reset anywhere in the class, so it stays set for the rest of
                // this service instance.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the
                // request as started at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age falls back to one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // The check happens after the load. A playlist that was read successfully is
                // discarded if a cancel arrived meanwhile. An expander from an earlier, cancelled
                // expand also counts here, because the field keeps the last expander.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is updated before the broadcast, so receivers that
                        // call getPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                    // read was cancelled.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Resources res = null;
                // The resource ids default to 0 when the caller leaves them out.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A save is chained only when the extra is true and the filename is not empty. A
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                // The cancel flag is checked only once before building. A cancel that arrives
                // later is caught through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    if (playlist != null) { res = getResources(); }
                    if (res != null) {
                        // The source's id, name and metadata carry over to the built playlist.
                        // Only the tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel during the build is reported with the source playlist's id, and
                // currentPlaylist keeps the unexpanded playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service that its playlist was expanded
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later ACTION_SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread after the EXPANDED broadcast. The
                    // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) { savePlaylist(playlist, filename); }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the shared playlist. If nothing has been loaded, expanded or set, it
                // is null and the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
