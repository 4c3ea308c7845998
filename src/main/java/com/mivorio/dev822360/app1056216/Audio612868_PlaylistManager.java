/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each request moves a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to shared preferences, so the static
 * getStatus and is… helpers can read it from any context. A successful load or expansion becomes
 * the static currentPlaylist. A later EXPAND uses that playlist as its base and a later SAVE
 * writes it, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the worker's loader or expander instead of
 * waiting in the queue.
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

/**
 * Background service that loads, expands and saves the playlist and reports
 * the outcome through local broadcasts.
 */
public class Audio612868_PlaylistManager extends IntentService {
    /**
     * The action strings are built at class initialization from getActionPrefix, so the intents
     * built here and the ones compared in onHandleIntent and onStartCommand share one prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS";

    /**
     * Outcome broadcasts go out through LocalBroadcastManager, so only receivers registered in
     * this app's process get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PREFIX_BROADCAST = getActionPrefix() + "broadcast.";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager";

    private static final String PREFS_PROP_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is read through getCurrentPlaylist; it is
     * replaced after a successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread in setStatus and read on the main thread in onDestroy, hence
     * volatile; it also supplies the status name put into outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and never cleared, so for the rest of this
     * service instance every load ends as CANCELLED_LOADING and every expansion of an existing
     * playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for loading or for saving, so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612868_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The product is multiplied by zero, so the extra is 0; loadPlaylist checks age only for a
        // positive maximum, so loads started from this intent never report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000 * 0);
        return intent;
    }

    public Audio612868_PlaylistManager() {
        super("Audio612868_PlaylistManager");
    }

    /**
     * Returns the playlist only when loading succeeds and it is not stale; every other path
     * returns null and leaves the reason in status. A cancelled load is the exception: it keeps
     * LOADING, and onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive max age marks older playlists, or ones dated in the future, as stale.
                long age = now - loader.timestamp;
                // For example, with a max age of 86,400,000 ms and a file stamped 90,000,000 ms
                // before now, age exceeds the limit, so status becomes STALE and null is returned.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the fresh playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Reads the status last committed by setStatus, so it works from any component without a
     * running service; it gives UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PROP_STATUS)) {
            String enumName = prefs.getString(PREFS_PROP_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(enumName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.";

    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any move to
     * SAVING. Otherwise it writes through a loader that wraps the playlist and broadcasts either
     * PLAYLIST_SAVED with the filename or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a cancel request during a save reach this saving loader,
        // while onDestroy leaves it alone as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast playlist saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then commits synchronously, so the static status helpers see the
     * new value as soon as this returns. broadcastError reads the field, so this must be called
     * before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PROP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_PLAYLIST_ERROR with the current status name and whichever of filename and
     * playlist id is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a save in progress can finish; a pending
        // or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a rejected request passes
            // through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default is 86,400,000 ms, one day; the product fits in an int
            // before it is widened to long.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after loading returns, so a cancel that arrived during the load wins over
            // any playlist that was loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null here covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra lets
            // receivers tell them apart.
            if (playlist == null) {
                // Broadcast playlist not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Broadcast playlist received.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the base for later EXPAND and SAVE requests
                    // before receivers are told.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Without a current playlist the request fails with ERROR_EXPANDING, and the error
            // broadcast carries neither filename nor id.
            Playlist basePlaylist = currentPlaylist;
            String playlistId = null;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = basePlaylist.id;
            // A missing extra gives 0, which is not a valid resource id, so getStringArray below
            // would throw Resources.NotFoundException.
            final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off but a null one does not; with the save extra
            // true, savePlaylist then receives null and ends with ERROR_SAVING after the EXPANDED
            // broadcast.
            final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // Check for cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                playlist = null;
                return;
            } else if (basePlaylist == null) {
                playlist = null;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // A new expander is made for each request and kept in the field, so a cancel
                    // from the main thread can reach it while addTracks and build run.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(fileResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander takes the base playlist's attributes; the tracks come from the
                        // resource arrays.
                        expander.author = basePlaylist.author;
                        expander.description = basePlaylist.description;
                        expander.category = basePlaylist.category;
                        expander.imageUrl = basePlaylist.imageUrl;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Check for cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Broadcast playlist expanded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later EXPAND builds on
                    // it and a later SAVE writes it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs in the same worker call after the EXPANDED broadcast, moving status
                // on to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
