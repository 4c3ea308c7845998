/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers as local broadcasts. Each step records its progress
 * both in the volatile status field and in shared preferences under "STATUS", which the static
 * getStatus, isLoading, isExpanding and isSaving helpers read from any context. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * use as their input, so one of those must have been set first. A cancel intent is handled in
 * onStartCommand, on the calling thread, where it marks the running loader and expander as
 * cancelled while the worker may still be busy.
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

/** Loads, expands, and saves playlists in a background thread which can be monitored by other threads
  * (especially the UI thread) for status, cancelling.
  */
public class Audio612862_PlaylistManager extends IntentService {
	// Action constants
	private static final String PREFIX = "com.mivorio.dev822360.app1056216.Audio612862.PlaylistManager.";
	/**
	 * Shared preferences file for the last status, so the status outlives this service instance
	 * and can be read by the static helpers.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev822360.app1056216.Audio612862.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Extra parameters (action args) constants
	private static final String EXTRA_PREFIX = "com.mivorio.dev822360.app1056216.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; 

	// Instance stuff
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, and never reset, so
	 * once it is set every later load or expand in this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance and stays set after the service is destroyed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Create a new PlaylistManager to run on a worker thread with the provided name.
	 */
	public Audio612862_PlaylistManager() {
		super("Audio612862_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	public static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	/** Create an intent to use to load a playlist from the given filename.
	 */
	static Intent createLoadIntent(Context context, String fromFileName) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio612862_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, fromFileName);
		// A max age of 0 accepts the file however old it is; without this extra, onHandleIntent
		// falls back to one day.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/** Load the Playlist from the local file. Returns null if the file is older than
	  * maxAge (when maxAge is positive), or if loading was cancelled or failed.
	  * Must be called on a background thread.
	  */
	private Playlist loadPlaylist(String sourcePath, long maxAge) {
		// Stored in the field before loading starts so that onStartCommand and onDestroy can mark
		// this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, sourcePath);
				// A cancelled load returns null without changing the status, so the status keeps
				// its earlier value; a failed one returns null as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 7200000 ms before the start,
					// age is 7200000, so the playlist is FRESH; a timestamp after the start gives
					// a negative age, which counts as STALE unless maxAge is 0 or less.
					long age = startTime - loader.timestamp; 
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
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
	
	/** Save the playlist to the given file and broadcast the result.
	  */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist fails before any file access, and the error
		// broadcast carries the filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// While this save runs the status is SAVING, so onDestroy leaves this loader alone and
			// lets the save finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
		}
	}

	/**
	 * Sends the current status, so setStatus has to be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}
	
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isLoading, so during an expand both helpers return true.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before any send.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load is stopped by setting the loader's state directly, while the expander is stopped
		// through its cancel method.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This handler is executed on a worker thread to do the loading, expanding and saving
	 * instead of blocking the UI thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename ends as ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// loadPlaylist leaves the status at LOADING when it is cancelled, so it is
					// changed to CANCELLED_LOADING here; because the expander field is never
					// cleared, an expander cancelled during an earlier expand also makes this load
					// report cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist; 
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// A null playlist without cancellation means STALE, NOT_FOUND or
						// ERROR_LOADING, and the status extra tells the receiver which one.
						Intent error = new Intent();
						error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra(EXTRA_STATUS, status.name());
						error.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(error);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist fromPlaylist = currentPlaylist; 
				if (fromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String fromId = fromPlaylist.id;
				Playlist playlist = null;
				// A missing extra gives ID 0, which getStringArray rejects with
				// Resources.NotFoundException, and nothing here catches it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saveAfter can be true with no
				// filename, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				} else if (fromPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so that a cancel intent or onDestroy can reach it
						// during the build.
						expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
						if (expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descs[] = resources.getStringArray(descsResId);
							String types[] = resources.getStringArray(typesResId);
							
							expander.imageUrl = fromPlaylist.imageUrl;
							expander.author = fromPlaylist.author;
							expander.description = fromPlaylist.description;
							expander.category = fromPlaylist.category;
							playlist = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}
				// A null expander means there were no resources and so no playlist, which ends as
				// ERROR_EXPANDING; a cancel that arrives after the build still reports
				// CANCELLED_EXPANDING.
				if (expander == null || !expander.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist, so a later save writes the expanded
							// version.
							currentPlaylist = playlist; 
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save sends its own saved or error broadcast after the expanded one,
						// and the status moves on from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fromId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and the save
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the cancel takes effect even while the worker thread is
		// busy; the intent is still queued by super but does nothing in onHandleIntent, and
		// stopSelf leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
