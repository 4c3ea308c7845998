/*
 * IntentService that loads, expands and saves one playlist on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to
 * the service field and to shared preferences, so the static query methods can read progress from
 * any context. LOAD, EXPAND and SAVE share the static currentPlaylist: LOAD sets it on success,
 * EXPAND reads it as the source and replaces it, and SAVE writes it out. Cancel requests are
 * caught in onStartCommand on the main thread and set flags the worker checks after each long
 * step.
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

public class Audio612866_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and stays visible to callers of
	 * getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	static private final String Prefs_FileName = "com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager";
	static private final String PrefsKey_Status = "STATUS";
	static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static private final String EXTRA_FILENAME = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_STATUS = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS";
	static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static public final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static public final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, and fits an int. It is only used when a LOAD intent
	 * has no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLIS = 24*60*60*1000;
	/**
	 * These three fields are volatile because onStartCommand reads and writes them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * loadPlaylist compares the file's age only when maxAgeMillis > 0, so a load started by this
	 * intent is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio612866_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L); // 0=don't check age
		return i;
	}
	
	static public String getActionPrefix() {
	return "com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.";
	}
	
	/**
	 * Returns the last status that setStatus committed, or UNKNOWN if none is stored. valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Prefs_FileName, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PrefsKey_Status)) {
			String status = prefs.getString(PrefsKey_Status, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(status);
		}
		else
			return PlaylistStatus.UNKNOWN;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Returns true while a LOAD or EXPAND intent is still running, since both set their status
	 * before doing any work.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The in-memory copy of the status, which broadcastError and the NOT_LOADED broadcast put in
	 * their extras.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio612866_PlaylistManager() {
		super("Audio612866_PlaylistManager");
	}
	
	/**
	 * Returns null unless the file was read and is fresh. Stale, not found, failed reads and IO
	 * errors set their own status. Cancelled reads leave the status as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so a cancel arriving in onStartCommand can mark this loader CANCELLED
		// during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before the file is loaded. A file saved 2 hours earlier has age
				// 7,200,000, which is under 86,400,000, so it is fresh.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				long saved_at = loader.timestamp,
				age = now - saved_at;
				// Cancellation is checked first, so a cancelled read is not also reported as a
				// failure.
				if (loader.isCancelled()) {
					// cancelled: nothing to do
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
	
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null playlist, or a null or empty name, reports ERROR_SAVING without touching any
		// file.
		if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel marks this saver instead of the
			// earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					// notify local listeners
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, playlistFileName);
	                broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(Prefs_FileName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PrefsKey_Status, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status was last set, so every caller sets the error status before calling
	 * this.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			i.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);			
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled. All broadcasts here stay inside the app process.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	//This allows the user to cancel the PlaylistManager Service before it finishes
	//by sending it an intent having the ACTION_CANCEL action
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is busy. All intents, cancels included, are still passed on to be queued.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the file name is checked, so isLoadingOrExpanding turns true
			// at once.
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, the age limit is one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
			if ((playlistFileName == null) || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			}
			else {
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				// Cancellation wins over any result, even one that already loaded.
				if (cancelled || (loader != null && loader.isCancelled()) 
					|| (builder != null && builder.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}
				else if (playlist != null) {
					// notify local listeners
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, playlistFileName);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
					// the loader was cancelled.
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(i);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The local copy keeps the source fixed even if the static field is replaced during
			// the build.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
			String playlistId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off. A null name passes through, and savePlaylist then
			// reports ERROR_SAVING.
			boolean mustSave = 
				("".equals(playlistFileName) ? false :
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
			Playlist playlist = null;
			// A cancel that arrived before the build returns early without reading any resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (builder != null) {
						// The four arrays are passed together to addTracks, so each track is
						// assembled from the same index in every array.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descrResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the source's id, name and metadata, so
						// EXPANDED carries the same id as the source.
						builder.author = sourcePlaylist.author;
						builder.category = sourcePlaylist.category;
						builder.description = sourcePlaylist.description;
						builder.imageUrl = sourcePlaylist.imageUrl;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes)
						.build();
					}
				}
			}
			// Cancellation during the build wins over any playlist it returned.
			if (((builder != null) && (builder.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast, and the save runs after it, so
				// listeners see EXPANDED before SAVING.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(i);
				}
				if (mustSave) {
					savePlaylist(playlist, playlistFileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			}
			else {
				// With no current playlist there is nothing to expand, and the error carries no
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist then either keeps SAVING or replaces it with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, playlistFileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
		}
	}
	
	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if (status != PlaylistStatus.SAVING) {
			if ( (loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

}
