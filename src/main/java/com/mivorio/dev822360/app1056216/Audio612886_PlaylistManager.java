/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus in the status field and in
 * private SharedPreferences, so the static helpers can query it through readStatus from any
 * context without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. Successful loads and expands also replace the static
 * currentPlaylist, which later expand and save requests then work on. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
 */
package com.mivorio.dev822360.app1056216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev822360.app1056216.Playlist.PlaylistExpander;
import com.mivorio.dev822360.app1056216.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612886_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; loader and expander are replaced per request and read from both threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so later load and expand requests handled by
     * this instance report as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives one service instance: set by a successful load or expand broadcast or
     * by setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio612886_PlaylistManager() {
        super("Audio612886_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev822360.app1056216.Audio612886.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so the answer reflects the last setStatus,
     * even from an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        Audio612886_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any cached timestamp is
     * accepted; without this extra the default is 24 hours.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio612886_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, playlistFilename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Cancel any loading or saving
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        //Cancel any expanding
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Extras.FILENAME);
            // 24 * 1000 * 60 * 60 is 86,400,000 ms; the L suffix keeps the product in long
            // arithmetic.
            long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
                    24L * 1000 * 60 * 60);
            // A null or empty filename is reported as ERROR_LOADING without attempting a load.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrived
                // mid-load reports CANCELLED_LOADING even if a playlist was read.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    sendBroadcastLoaded(playlist, filename);
                } else {
                    this.sendBroadcastNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already in currentPlaylist, from an earlier load or
            // setCurrentPlaylist; without one the error broadcast carries neither filename nor id.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each of the four ids must name a string-array resource; the default 0 names none.
            int filesResId = intent.getIntExtra(
                    Extras.FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                    Extras.TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    Extras.DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID,
                    0);
            String playlistFilename = intent.getStringExtra(Extras.FILENAME);
            // An empty filename forces no save; a null filename still takes the extra, and
            // savePlaylist then rejects it as ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(playlistFilename) ? false
                    : intent.getBooleanExtra(
                    Extras.SAVE_AFTER_EXPANDING, false);
            final Playlist result;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                result = null;
                return;
            } else {
                // A null Resources gives a null result, reported below as ERROR_EXPANDING.
                final Resources resources = getResources();
                result = resources != null ? expandPlaylist(playlist,
                        resources, filesResId, titlesResId,
                        descriptionsResId, trackTypesResId) : null;
            }
            // A cancel that arrived while building is checked before the result, so the built
            // playlist is discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener receives the built result, which also goes to the broadcast and
                // becomes currentPlaylist.
                AudioService.onPlaylistExpanded(result);
                sendBroadcastExpanded(result);
                // The save runs after the expanded broadcast, so receivers get EXPANDED first and
                // then SAVED or an error, and the final status is SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(result, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            //Handled in onStartCommand()

        }

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because the worker takes intents one at a time, and
            // the cancel must reach a loader or expander that is still working. The intent still
            // goes to super, which queues it, and onHandleIntent then ignores it.
            if (action != null && action.equals(ACTION_CANCEL)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before loading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load leaves the status unchanged and returns null; a failed one
                // returns null as ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 3,600,000 ms before
                    // now, the age is 3,600,000 and the playlist is FRESH; a timestamp after now
                    // gives a negative age and STALE; a max age of 0 accepts any age.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = this.loader.toPlaylist(Audio612886_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // This hook runs before onHandleIntent checks for cancellation and sends
                        // the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its parent IOException so a missing file gets its own NOT_FOUND
                // status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void sendBroadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            i.putExtra(Extras.FILENAME, filename);
            i.putExtra(Extras.PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void sendBroadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra lets receivers tell a STALE cache from NOT_FOUND or ERROR_LOADING.
        i.putExtra(Extras.STATUS, status.name());
        i.putExtra(Extras.FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }


    private Playlist expandPlaylist(Playlist playlist, Resources resources,
                                    int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
        String[] files;
        String[] titles, descriptions, trackTypes;
        Playlist result = null;
        // Stored in the field before building, so a cancel from onStartCommand can reach this
        // expander.
        expander = new PlaylistExpander(playlist.id, playlist.name);
        if (this.expander != null) {
            // All four arrays are read up front and passed to addTracks together, after the source
            // playlist's metadata is copied onto the expander.
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            expander.imageUrl = playlist.imageUrl;
            expander.author = playlist.author;
            expander.category = playlist.category;
            expander.description = playlist.description;
            result = expander.addTracks(files, titles,
                    descriptions, trackTypes).build();
        }
        return result;
    }

    private void sendBroadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            i.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null && playlistFilename != null
                && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy and a cancel act on the saving loader.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader
                            .save(Audio612886_PlaylistManager.this, playlistFilename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Extras.FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(i);
                    // Returning skips the shared error path below, which is reached when the
                    // arguments are rejected or the save throws IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }


    /**
     * Writes the field first, then the preference. commit is synchronous, so readStatus sees the
     * new value once this returns. Broadcasts read the field, so setStatus must run before each
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev822360.app1056216.Audio612886.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev822360.app1056216.Audio612886.PlaylistManager", MODE_PRIVATE);
        // UNKNOWN when no status was ever stored.
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Filename and id are added only when non-null; the STATUS extra comes from the field, which
     * each caller sets just before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            i.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Built on getActionPrefix(), so they share one namespace with the broadcast names below.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    public static class Extras {
        public static final String FILENAME =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME";
        public static final String FILES_RES_ID =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String MAX_AGE_MILLISECS =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String STATUS =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID =
                "com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID";
    }
}
