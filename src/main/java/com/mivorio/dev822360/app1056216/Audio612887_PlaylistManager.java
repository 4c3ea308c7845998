/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus. setStatus keeps that status both in a field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can read it from any ContextWrapper. The
 * loaded or expanded playlist is held in a static field that later EXPAND and SAVE requests read,
 * so those requests need an earlier load, expansion or setCurrentPlaylist call. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags the running loader or expander and
 * stops the service.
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
 * The volatile fields are shared between onStartCommand, which runs on the main thread, and
 * onHandleIntent, which runs on the worker thread, so a cancel request can reach a loader or
 * expander that is busy.
 */
public class Audio612887_PlaylistManager extends IntentService {
    /** The current playlist */
    private static Playlist currentPlaylist;
    /** for sending local broadcasts */
    private LocalBroadcastManager localBroadcastManager;
    /** Current status of the playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The class to load and save playlists */
    private volatile Playlist.PlaylistLoader loader;
    /** The class to create a playlist from existing lists of files */
    private volatile Playlist.PlaylistExpander expander;
    /** true if a request is made to cancel any load/save/expand operation */
    private volatile boolean cancelled;

    public Audio612887_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread that IntentService
        // creates.
        super("Audio612887_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String filename) {
        // Builds a LOAD request for startService, using the same action string that onHandleIntent
        // compares against.
        Intent i = new Intent("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.action.LOAD", null,
                context, Audio612887_PlaylistManager.class);
        i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a readable file is
        // accepted however old it is; an intent without this extra is treated as one day.
        i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. All but a
     * cancelled load change the status; a cancelled load leaves whatever status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The new loader is stored in the shared field so that onStartCommand and onDestroy can
        // cancel it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time the load takes is not added to the
                // computed age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86400000 with a timestamp 90000000 ms before
                    // currentTime gives an age of 90000000, which is over the limit, so the status
                    // is STALE and the result is null; a maxAgeMillis of zero or less never gives
                    // STALE.
                    long age = currentTime - loader.timestamp;
                    // A negative age, from a timestamp later than currentTime, also counts as
                    // stale when a limit is set.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before it stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Retrieve and return the status stored in shared preferences,
     * or return PlaylistStatus.UNKNOWN if not found.
     *
     * @param context Anything that extends ContextWrapper
     * @return the status of this playlist store
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and MODE_PRIVATE match setStatus, which is what lets this
        // static method see the status the service wrote.
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager", Context.MODE_PRIVATE);
        // contains is checked first so that an absent key returns UNKNOWN without parsing; a
        // stored string that names no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (settings != null && settings.contains("STATUS"))
        {
            status =
                PlaylistStatus.valueOf(settings.getString("STATUS",
                                                          PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Retrieve and return the action prefix for this class,
     * which is key to making the action names unique.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix, while the extra
        // keys use a shorter prefix without Audio612887.
        return "com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.";
    }

    /**
     * Set the current playlist to the given playlist
     *
     * @param playlist the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The next EXPAND or SAVE request reads whatever playlist was set here last.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // success stays false for a null playlist, a null or empty filename, or an IOException,
        // and each of those cases ends with ERROR_SAVING and an error broadcast that carries the
        // filename.
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is stored before the loader exists, so isSaving reports true and onDestroy
            // leaves the loader alone for the whole save.
            setStatus(PlaylistStatus.SAVING);
            // The loader built from the playlist replaces, in the shared field, any loader left
            // from an earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                success = true;
                // The status is set before the broadcast, so receivers that call getStoredStatus
                // already see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the given status in the member variable status, and
     * set it in the shared preferences.
     *
     * @param newStatus the status to store
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and the PLAYLIST_NOT_LOADED extra, while the preference
        // copy feeds the static helpers.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager",
                                                          MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the status is stored before this method returns; the
        // worker thread waits for the write.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // The current status field is sent as the reason for the error, so every caller sets the
        // status first; filename and playlistId are optional extras, left out when null.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Retrieve and return the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the stored status says a playlist is being expanded.
     *
     * @param context Anything that extends ContextWrapper
     * @return true if a playlist is in the process of being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from preferences, so it reflects the last setStatus call even after
        // the service has been destroyed.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the stored status says a playlist is being loaded or expanded.
     *
     * @param context Anything that extends ContextWrapper
     * @return true if loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether this manager is currently saving or expanding a playlist.
     *
     * @return true if saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and it is fetched in onCreate
        // because the service context is attached only after the constructor.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but the loader is left alone while the
        // status is SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expansion is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here on the worker thread, one at a time, after onStartCommand has passed
        // them on.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                              86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading and outranks a loaded playlist, so even a
                // successful load ends as CANCELLED_LOADING, with no PLAYLIST_LOADED broadcast and
                // currentPlaylist unchanged; a cancelled expander left in the field from an
                // earlier EXPAND also ends a load this way.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on this path, so a failed or cancelled load
                    // keeps the previous playlist.
                    currentPlaylist = playlist;
                    i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    // It stays LOADING when the loader was cancelled.
                    i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else if ("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.action.EXPAND".equals(action)) {
                // Until a final status is set, isLoading, isSaving and isExpanding all report
                // true.
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once; its id, name and metadata for the expansion
                // come from this reference.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent, and getStringArray
                // throws Resources.NotFoundException for an id that names no array.
                final int filesResId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME");
                // An empty filename forces saveAfterExpanding to false; a null filename still
                // reads the flag, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                    intent.getBooleanExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist newPlaylist = null;

                // A CANCEL received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it while addTracks or build runs.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The old playlist's description, image, author and category are set
                            // on the expander before addTracks and build produce the new playlist.
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander throws away any playlist it built, and currentPlaylist
                // keeps the old one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before it replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    localBroadcastManager.sendBroadcast(i);
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // A null result, for example when getResources returned null, ends as
                    // ERROR_EXPANDING and reports the old playlist's id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist makes savePlaylist end with ERROR_SAVING and an error
                // broadcast.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is passed on to
        // onHandleIntent, so a CANCEL reaches the loader or expander while onHandleIntent is still
        // busy with an earlier request.
        if (intent != null && ("com.mivorio.dev822360.app1056216.Audio612887.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // The flag is never cleared in this instance, so any later LOAD or EXPAND that this
            // instance handles ends as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to destroy the service, which runs onDestroy and its
            // cancellation checks; the CANCEL intent is still passed to super below, where
            // onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
