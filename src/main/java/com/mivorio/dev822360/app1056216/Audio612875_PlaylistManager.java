/*
 * Loads a playlist file, expands the current playlist with tracks read from string-array
 * resources, and saves playlists, handling one queued intent at a time on the IntentService worker
 * thread. Each outcome goes out as a local broadcast, and the status is kept both in a volatile
 * field and in private SharedPreferences so the static helpers can read it through any
 * ContextWrapper. The loaded or expanded playlist is held in a static field; expand and save read
 * it, so a load or setCurrentPlaylist must come before them. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.mivorio.dev822360.app1056216;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612875_PlaylistManager extends IntentService {

    /**
     * createLoadIntent builds LOAD intents; onHandleIntent and onStartCommand match these exact
     * strings.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must register locally
     * for these exact strings; each one starts with getActionPrefix().
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.ERROR";

    /**
     * These keys lack the "Audio612875." segment, so getActionPrefix() matches the action strings
     * but not these extras.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives each service instance and stays readable through
     * getCurrentPlaylist after the service stops; it is written on the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; onDestroy and a CANCEL intent mark it CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so for the rest of this instance every later load reports
     * CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio612875_PlaylistManager() {
        super("Audio612875_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio612875_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio612875_PlaylistManager.currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, which is why it is created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus even after the service has
     * stopped; UNKNOWN when the key is absent. The file name must match the one in setStatus, and
     * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save's loader, so it is left alone; an expander
        // still running or pending is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio612875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
        // extra defaults to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding returns true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // With a null filename the error broadcast carries no EXTRA_FILENAME, only the
                // ERROR_LOADING status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading ends and takes priority over a
                    // loaded playlist, which is then dropped without replacing currentPlaylist. An
                    // expander left cancelled by an earlier expand on this instance also turns
                    // this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The playlist was loaded, so broadcast the event
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that call getCurrentPlaylist see
                        // the new playlist; the status stays FRESH from loadPlaylist.
                        setCurrentPlaylist(playlist);
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    } else {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist turns a null current playlist or an empty filename into
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {
                boolean playlistExpanded = false;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // All four extras must name existing string-array resources, because
                // Resources.getStringArray throws Resources.NotFoundException for an id of 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so savePlaylist later rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Unlike a load, an expand checks the flag before any work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that onDestroy or a CANCEL intent can cancel it
                        // while build runs; the source metadata is copied onto it, and the arrays
                        // go to addTracks in the order files, titles, descriptions, track types.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A cancel during the build wins even if build returned a playlist, and
                // currentPlaylist keeps the source playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        playlistExpanded = true;
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist, before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                    }
                    if (playlistExpanded) {
                        if (playlist != null) {
                            // The playlist was expanded, so broadcast the event
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        // The save overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                        // and sends a second broadcast after the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when build returned null; the error carries the source
                        // playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        }

    }

    /**
     * Returns a playlist only for a successful load that is fresh enough; every other outcome
     * returns null and leaves the reason in the status. The new loader is kept in the field so
     * that a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent reading the file does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader matches neither branch, so the status stays LOADING and null
                // is returned; onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example:
                    // with a one-day limit of 86,400,000 ms, a file saved 25 h earlier has age
                    // 90,000,000, so it becomes STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets SAVING before it replaces the loader, so onDestroy does not mark the save's loader
     * cancelled. Success sends a SAVED broadcast with the filename; invalid input or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                playlistSaved = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (playlistSaved == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            final Intent saveIntent = new Intent();
            saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(saveIntent);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * returns the new value; each transition costs a disk write on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the failure status first, as each call
     * site does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while the worker is busy; stopSelf() with no id stops the service regardless of
     * other starts, and onDestroy repeats the cancellation. The CANCEL intent is still queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
