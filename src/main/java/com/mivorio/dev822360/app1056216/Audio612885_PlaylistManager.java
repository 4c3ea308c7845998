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
 * Helper service to manage loading, saving and expanding playlists.
 */
public class Audio612885_PlaylistManager extends IntentService {
	// Current playlist (set in load and expand actions)
	private static Playlist currentPlaylist = null;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set to true if this service has been cancelled to stop task currently in progress
	private volatile boolean cancelled;
	
	// Reference to any currently running loader being managed by this service
	private volatile Playlist.PlaylistLoader loader;
	
	// Reference to any currently running expander being managed by this service
	private volatile Playlist.PlaylistExpander expander;
	
    // Manager for sending broadcast Intents to update activities
    private LocalBroadcastManager broadcastManager;
    
    // Name of saved preferences file we'll use for playlist status
    private static final String PREFERENCES = "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager";
    
    // Prefix shared by this service's action and broadcast names
    public static String getActionPrefix() {
    	return "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.";
    }
    	
    /**
     * Builds an explicit LOAD request for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, because that check only runs when the max age is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.LOAD", null, context, Audio612885_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
    	
    	// Always reload. Don't check to see if already loaded
    	intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return intent;
    }
    
    /**
     * Load playlist from the given file.
     * @return Playlist data as an object 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null on cancel, loader error, stale data, missing file or read failure. On
    	// cancel the status is left as the caller set it; a loader error is ERROR_LOADING.
    	Playlist playlist = null;
    	
    	// Create a new playlist loader 
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return playlist;
    	}

    	// Only in try block because of FileNotFoundException
    	try {
    		// Get current time so we can check data age
    		long currentTime = System.currentTimeMillis();
    		
    		// Load playlist data
    		loader.load(Audio612885_PlaylistManager.this, filename);
    		
    		// Abort if cancelled or failed
    		if (loader.isCancelled() || loader.hasFailed()) {
    			if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		}
    		
    		// Age of the loaded data
			long cacheAge = currentTime - loader.timestamp;

			// Check against max age
			if (maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
				// Consider stale and not usable!
				setStatus(PlaylistStatus.STALE);
				// With the default 86,400,000 ms limit, data stamped 25 hours ago is refused. A
				// timestamp later than currentTime (negative age) is refused too.
				return playlist;
			}
    		
			// Create a new local playlist object
			playlist = loader.toPlaylist(Audio612885_PlaylistManager.this);
					
			// Set to FRESH status as our current working copy
			setStatus(PlaylistStatus.FRESH);

			// Hand the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, separate from ERROR_LOADING. Both return null,
			// so receivers tell them apart by the STATUS extra.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

    	return playlist;
    }
        
    // Get current playlist status
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {  
    	// Status is read back from preferences, so other components can check it without binding
    	// to the service. It stays UNKNOWN if it was never written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		// valueOf throws if the stored text is not a PlaylistStatus name, so only setStatus
    		// should write this key.
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    /**
     * Static, so it is shared by every instance of the service and lasts while the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Update the status and store it in the preferences.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// The field feeds onDestroy and the broadcasts. The preferences copy feeds the static
    	// getters. commit writes synchronously, so getStatus sees the new value as soon as this
    	// returns.
    	this.status = status;
    	// Update preferences
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
            	settingsEditor.putString("STATUS", status.name());
        		settingsEditor.commit();
            }
        	
        }
    }

    // Passes the worker thread name to IntentService
    public Audio612885_PlaylistManager() {
        super("Audio612885_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcastManager to send broadcasts
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is left alone while SAVING so a save can finish. Any running expander is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
    	// Stop any current loading activity unless we're saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Stop any current expanding activity
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. CANCEL is acted on
        // earlier, in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
	        if ("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.LOAD".equals(action)) {
	        	// Loading
	        	
	        	setStatus(PlaylistStatus.LOADING);

	        	final String filename = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME");
	        	
	        	// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms (one day).
	        	// createLoadIntent always sends 0.
	        	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24*60*60*1000);
	        	
	        	// A null or empty filename skips loading and reports ERROR_LOADING.
	        	if (filename != null && !"".equals(filename)) {
    		        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

    		        // Cancellation wins over any result, so a playlist finished after a cancel is
    		        // thrown away.
    		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
    		        	broadcastError(filename, null);
	        	} else 	if (playlist != null) {
                    // Let UI know playlist has been loaded
                    if (playlist != null) {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_LOADED");
                   		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                   		
                   		// Keep reference to the loaded playlist
                   		setCurrentPlaylist(playlist);
                   		
                   		broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
                   		broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
                   		broadcastManager.sendBroadcast(broadcast);
                    }
                    } else {
                    	// Let UI know playlist could not be loaded
                    	Intent broadcast = new Intent();
                    	broadcast.setAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                    	// The status name tells receivers why the load failed, for example STALE
                    	// or NOT_FOUND.
                    	broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS", status.name());
                    	broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
                    	
                    	// Inform any listening activities
                    	broadcastManager.sendBroadcast(broadcast);
                    }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	
	        	// Loading done now
	        } else if ("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.EXPAND".equals(action)) {
	        	// Expanding
	        	
	        	setStatus(PlaylistStatus.EXPANDING);

	        	String playlistId = null;
	        	Playlist playlist = null;
	        	
	        	Playlist sourcePlaylist = getCurrentPlaylist();
	        	
	        	if (sourcePlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	} else {
	        		playlistId = sourcePlaylist.id;
	        	}
	        	
	        	// Resource IDs of the arrays used for expansion
	        	int filesId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID", 0);
	        	// All four array IDs must be supplied. The default 0 is not a valid resource, so
	        	// getStringArray would throw.
	        	int titlesId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descriptionsId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesId = intent.getIntExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	        	// Get file information for optionally saving after expansion
	        	String filename = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME");
	        	// A null filename still passes the empty check here. savePlaylist then rejects it
	        	// and reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	
	        	// Fetch accompanying resources and expand the playlist
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, sourcePlaylist.id);
	        		return;
	        	} else if (sourcePlaylist != null) {
                	Resources resources = getResources();
                	if (resources != null) {
                    	// Create a playlist expander task
                    	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    	if (expander != null) {
                	        // Get arrays of resources to expand playlist
                	        String[] files = resources.getStringArray(filesId);
                	        String[] titles = resources.getStringArray(titlesId);
                	        String[] descriptions = resources.getStringArray(descriptionsId);
                	        String[] trackTypes = resources.getStringArray(trackTypesId);

                	        // Copy settings from current playlist to the expander
                        	expander.category = sourcePlaylist.category;
                        	expander.author = sourcePlaylist.author;
              	        	expander.description = sourcePlaylist.description;
              	        	expander.imageUrl = sourcePlaylist.imageUrl;
              	        
                	        // Expand the playlist
                	        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    	}
                	}
                }
	        	// Cancellation is checked before the result, the same way as in LOAD.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        	} else if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	} else {
	        		// Set status to current
	        		setStatus(PlaylistStatus.EXPANDED);
	        		
	        		// Update playlist data in main service
	        		AudioService.onPlaylistExpanded(playlist);

	        		Intent broadcast = new Intent();
	        		broadcast.setAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		
	        		// Announce updated playlist
	        		if (playlist != null) {
	        			// Update our internal reference to updated copy
		        		setCurrentPlaylist(playlist);
	        			
	        			broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        			
	        			broadcastManager.sendBroadcast(broadcast);
	        		}
	        		
	        		// Save expanded playlist if requested
	        		if (saveAfterExpanding) {
	        			// Runs after the EXPANDED broadcast. Status then moves to SAVING and ends
	        			// as SAVED or ERROR_SAVING.
	        			savePlaylist(playlist, filename);
	        		}
	        	}
	        } else if ("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.SAVE".equals(action)) {
	        	// Saving
	        	
	        	setStatus(PlaylistStatus.SAVING);

	        	// Always use current playlist for saving
	        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME"));
	        } else if ("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
        }
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Setting loader
     * here also means onDestroy will not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
	        } else {
	        	// Broadcast not completed if IOException causes throw below
		        try {
			        loader.save(Audio612885_PlaylistManager.this, filename);
			        setStatus(PlaylistStatus.SAVED);

			        // Send local broadcast to let UI know we've updated the data file
		            Intent broadcast = new Intent();
		            broadcast.setAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		            // Just include filename used
		            broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
		            
		            broadcastManager.sendBroadcast(broadcast);
		            
		            // Returning here skips the shared error handling below.
		            return;
				} catch (IOException e) {
					e.printStackTrace();
					// IOException will fall into general error handling below
				}
	        }
        }

        // Handle all error cases in one place
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Carries the current status name. The filename and playlist ID are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS", status.name());
    	
    	// Optional filename
    	if (filename != null) {
    		broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", filename);
    	}
    	
    	// Optional playlist ID
    	if (playlistId != null) {
    		broadcast.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcast);
    }
    
	/**
	 * These read the persisted status. A status left by an interrupted task stays until the next
	 * setStatus call.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while the worker is still busy. The cancelled flag stays set for
		// the rest of this instance's life.
		if (intent != null && "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Immediate handling of only cancel action we care about
			cancelled = true;
			
			// Stop anything that's currently running
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	
			stopSelf();
		}
		// CANCEL is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
