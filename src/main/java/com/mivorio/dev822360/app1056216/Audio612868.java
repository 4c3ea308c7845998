/*
 * Shows a playlist of audio tracks in a RecyclerView under a player bar, and drives a bound
 * AudioService through start-service intents and direct calls on the bound instance. onStart binds
 * the player and cache services and registers three local broadcast receivers; onStop undoes all
 * of this, so UI updates from the services arrive only while the screen is started. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio612868_PlaylistManager. That manager's static current playlist is the handoff in both
 * directions, and PlaylistManagerReceiver picks up the results. The playlist field can be swapped
 * for the service's own instance, so the screen and the service may share one index and one order.
 * Context menus offer track info fetched by background tasks, sharing, cache control and setting a
 * sound as ringtone, notification or alarm after a settings check and a storage permission check.
 */
package com.mivorio.dev822360.app1056216;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the player bar buttons, and PlaylistAdapter reports
 * row taps and row context menus back to it through the two adapter interfaces.
 */
public class Audio612868 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Removes the progress dialog when there is no pending item to fetch.
     */
    public static class ClearPendingRunnable implements Runnable {

        Audio612868 activity;

        @Override
        public void run() {
            // Posted through the handler from onPrepareDialog. It runs after the prepare call has
            // returned, so the dialog is not removed from inside its own preparation.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }

        public ClearPendingRunnable(Audio612868 activity)
        {
            super();
            this.activity = activity;
        }
    }


    /**
     * Removes the progress dialog and shows the basic info when an asset could not be opened.
     */
    public static class AssetFallbackRunnable implements Runnable {

        Audio612868 activity;
        AudioItem item;

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Passing ShoutcastInfo.empty() takes fillTrackInfo down its plain branch: the dialog
            // shows only the item title and description, with no stream figures.
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }

        AssetFallbackRunnable(Audio612868 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }
    }


    /**
     * Holds the activity and the item only weakly, so a task that finishes after the activity is
     * gone drops its result instead of keeping the activity alive. Passing null as the stream info
     * gives the plain title and description view.
     */
    public static class MetadataCallback implements MetadataTask.Listener {
        WeakReference<Audio612868> reference;
        WeakReference<AudioItem> item;

        @Override
        public void onMetadataLoaded(AudioItem metadata) {
            Audio612868 activity = reference.get();
            if (activity != null) {
                AudioItem audioItem = item.get();
                if (audioItem != null) {
                    activity.showTrackInfo(audioItem, null);
                }
            }
        }

        public MetadataCallback(Audio612868 activity, AudioItem audioItem) {
            super();
            this.reference = new WeakReference<Audio612868>(activity);
            this.item = new WeakReference<AudioItem>(audioItem);
        }
    }

    /**
     * Receives the outcome of a status page fetch for a live stream. A successful parse is shown
     * together with the listener and bitrate figures.
     */
    public static class HtmlFetchCallback implements HtmlFetchTask.DocumentListener {
        WeakReference<Audio612868> reference;
        WeakReference<AudioItem> item;

        @Override
        public void onDocumentParsed(ShoutcastInfo shoutcastInfo) {
            Audio612868 activity = reference.get();
            if (activity != null) {
                AudioItem audioItem = item.get();
                if (audioItem != null) {
                    activity.showTrackInfo(audioItem, shoutcastInfo);
                }
            }
        }

        /**
         * The lookup failed; the info without stream figures follows. A server with no status page
         * (codes -1 and -3) is not asked again for this uri (see isDifferentHtml).
         */
        @Override
        public void onError(String uri, int code) {
            Audio612868 activity = reference.get();
            if (activity != null) {
                if (code == HtmlFetchTask.NOT_A_STATUS_PAGE || code == HtmlFetchTask.HTTP_ERROR) {
                    // Once recorded, isDifferentHtml returns false for this uri, and
                    // onPrepareDialog shows the plain info at once instead of trying the same
                    // server again.
                    activity.lastBadHtml = uri;
                }
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }

        public HtmlFetchCallback(Audio612868 activity, AudioItem audioItem) {
            super();
            this.reference = new WeakReference<Audio612868>(activity);
            this.item = new WeakReference<AudioItem>(audioItem);
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * An inner class, so it reads and updates the activity's views and service reference directly.
     * It is registered with the local broadcast manager in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen's bar and rows do not
            // reflect playback started from a different list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws on a null or unknown state name, so the sender must always
                // put a valid AudioService.State name in the extra.
                switch (AudioService.State.valueOf(state)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, and the progress resets to zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked only when it does not already show the no_track text,
                    // so a "no track" label is kept as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    // The blinking current time is the paused marker; every other state calls
                    // hideTitleBlink to stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing or paused marker
                // moves with the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar, so it must be in the same unit
                    // as getDuration, which updatePlayerUi passes to setMax.
                    int position = intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.NOW_PLAYING_TEXT");
                // A non-empty text is still blanked while the service is stopped and the title is
                // not no_track, which matches the Stopped case above. A missing or empty text
                // shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // This test holds only for the ERROR action. TRACK_CHANGED and any other action end
            // here with no effect, and an error with no message leaves the title as it was.
            if (!"com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev822360.app1056216.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Brings the cache service's records into line with the files on disk and with the player's
     * state for every track of this playlist. It runs off the main thread and is started once per
     * cache connection. The activity field must be set before execute, because doInBackground
     * reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio612868 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            boolean updated = false;
            if (list != null && activity.audioCacheService != null) {
                // Both policy flags are read once per run, so a change made during the loop takes
                // effect only on the next sync.
                boolean useCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.downloadOnQueue();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current item is a
                    // placeholder from AudioItem.empty(). The samePlaylist tests below keep any
                    // row from being treated as the playing one in that case.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop end a long loop early;
                    // onPostExecute then skips the refresh.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);
                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // A record flagged as cached loses the flag when caching is off or
                                // its file no longer exists under the service's cache path.
                                if (!(useCache && isCachedFile(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (useCache && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued tracks start downloading only when the policy allows it and
                            // the track is cacheable and not a live stream.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (track.isCacheable() && !track.trackType.isLive()) {
                                    activity.audioCacheService.startDownload(track.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }
                        // The current row of the playing playlist takes its status from the
                        // service: STREAMING or PLAYING while playing, PAUSED while paused. In any
                        // other state the continue leaves the status as it was.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newStatus);
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. Player statuses are neither
                    // set nor cleared, because the current track is not known.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (useCache && isCachedFile(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCachedFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            // Reached only after one of the flag or status writes above, so
                            // updated here always means a record changed.
                            updated = true;
                        }
                    }
                }
            }
            // True means at least one entry was changed above.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only if the run changed something and was not cancelled. A
            // recycler that is already gone is skipped.
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Registered in onStart for the two actions below. onReceive changes no state for either of
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public static final String ACTION_RINGTONE_SET = "com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET";
        public static final String ACTION_ERROR = "com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_ERROR.equals(action);
            }
        }
    }


    /**
     * Receives the results of load, expand and save requests sent to Audio612868_PlaylistManager.
     * The new list itself is not in the intent; it is read from the manager's static current
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_ERROR = "com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                boolean restart = true;
                // restart stays true only when the service exists and either has no playlist yet
                // or holds the same playlist as this screen. When the service holds another
                // screen's list it is left alone, so a load here does not break playback
                // elsewhere.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    restart = false;
                // The modes are read from preferences before the playlist is replaced, so the
                // user's saved shuffle and repeat choice wins over whatever the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio612868_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshList so the new list already has the
                    // service's current index when the adapter draws it.
                    applyPlaylist(Audio612868.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back to LIST_FILENAME at once through the manager.
                    savePlaylist();
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // The paused marker is started again after the list swap when the service
                    // holds this playlist in the paused state.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }
            // No saved list could be used, so the list is rebuilt from the resource arrays by an
            // expand request.
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                refreshPlaylist();
                return;
            }
            if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // The same handover as in the loaded case. No save is requested here, because
                // refreshPlaylist already asked the manager to save after expanding.
                boolean restart = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    restart = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio612868_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio612868.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner is removed even when no expanded list is available, so it
                // cannot stay on the toolbar.
                hideRefreshMenu();
                return;
            }
            // True only for the ERROR action; a SAVED broadcast needs no UI change.
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expand error changes the UI, by ending the refresh spinner that
                    // refreshPlaylist started. Load and save errors change nothing.
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    static final String EXTRA_AUTOPLAY = "com.mivorio.dev822360.app1056216.extra.AUTOPLAY";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev822360.app1056216.extra.TRACK_INDEX";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev822360.app1056216.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev822360.app1056216.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * One file name shared by the load, save and expand requests and by the load intent attached
     * to priority downloads.
     */
    private static final String LIST_FILENAME = "Audio612868_playlist.json";
    /**
     * Preferences file that holds the shuffle and repeat modes, read through getPrefs. The list
     * scroll position goes to the activity's own file from getPreferences instead.
     */
    private static final String LIST_STATE_KEY = "com.mivorio.dev822360.app1056216.AudioActivity";
    private static final String LIST_STATE_SHUFFLE = "PLAYLIST_MODE";
    private static final String LIST_STATE_REPEAT = "REPEAT_MODE";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_BAD7HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Context menu group ids. Each menu item's own id is the row position. The first three also
     * serve as permission request codes, so onRequestPermissionsResult can tell which sound type
     * was asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_INFO_ID = 6;
    private static final int CONTEXT_MENU_PLAY_NOW_ID = 14;
    private static final int CONTEXT_MENU_CONTINUE_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_RESTART_ID = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_PRIORITY1_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE_ID = 19;
    /**
     * Request code for the system write-settings screen. It is distinct from the menu group ids,
     * so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Inflated in onCreateDialog and kept, so onPrepareDialog and onSaveInstanceState can reach
     * the dialog's text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and applied in onPrepareDialog.
     * showTrackInfo sets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text uses
     * it.
     */
    int accentColor = -1;
    /**
     * The text last passed to setTrackTitle. It is compared with the no_track string to decide
     * whether a new title may replace the current one.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Contents of the info dialog, filled by fillTrackInfo and saved in the bundle so the dialog
     * can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while a fetch is pending, and it
     * is saved so the screen can tell after recreation that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The menu group and row of a ringtone request that is waiting on a permission. -1 in both
     * means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * When set, the first track is started once both the playlist and the service are ready. Both
     * places that act on it clear it afterwards.
     */
    private boolean playlistPending;
    /**
     * Whether the track resources need expanding through the playlist manager. onStop and
     * onRestart save or reload the list only when it is set.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * serviceBound is set on connection. bindingStarted is set as soon as bindService is called,
     * so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the service's binder to be a ServiceBinder; any other binder type
            // throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that is already paused on this playlist shows the blinking marker as soon
            // as the screen connects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty list matching ours, its instance is
                // adopted so both sides share one index and state. setAutoResume(false) keeps this
                // from starting playback by itself.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launch intent takes priority over playlistPending. Both
                // are cleared after one attempt so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            // The indicators are redrawn from the saved preferences, which the code treats as the
            // source of truth for both modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The current cache file is set and this screen's cache file is merged into it before
            // the sync task starts, so the sync sees the merged records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio612868_cache.dat");
            // A new task is started for each connection, because an AsyncTask can be executed only
            // once. onStop cancels the running one.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio612868.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private static boolean enabled = true;
    /**
     * One checker shared by every instance. isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starting icon colors, replaced by applyToolbarColors in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The toolbar's refresh item. It is null before the menu exists and when the refresh action
     * has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was asked for before the menu existed. onCreateOptionsMenu then
     * applies it, and it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for playlists that need
     * expanding.
     */
    private boolean needRefreshAction;
    private ActionTask cacheBinding;
    /**
     * The info fetch in progress. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    private CacheSyncTask syncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches for the context menu and the toolbar share action. They are checked again
     * when an item is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toggled on every blinker tick, so two ticks hide the current time and then show it again.
     */
    private boolean blinkVisible = false;
    boolean showingTrackInfo;
    /**
     * Created on the main thread with the activity, so work posted to it runs on the UI thread
     * whatever thread posted it.
     */
    private final Handler handler = new Handler();
    /**
     * Row to start playing, taken from the launch intent's AutoPlayTrack extra. -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Updates the seek bar and the current time once a second. It posts itself again only while
     * the service is playing, so the chain ends when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 is the service's value for an unknown position; the time then shows 0:00
                // instead of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Run again, in a second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * The BlinkRunner calls this runnable repeatedly, and each call flips the current time's
     * visibility.
     */
    private BlinkRunner progressBlinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int toolbarColor;
    private Playlist playlist;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * The uri whose status page last failed. It is volatile because it is written in the fetch
     * callback and read in onPrepareDialog, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999",
     * the result is "Song (A, 1999)". Album "B" with that year and no artist gives "Song (B,
     * 1999)", and a year alone gives "Song (1999)". A shareable item adds a space and its uri.
     * Without a title only the uri is used, and with neither the result is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, so a bare title never
                // gets empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For shareable items the uri is appended, with a space only when the title is not
                // empty.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A text is wrapped in the listening_to string; an empty one stays empty, so callers fall
        // back to the app's name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The second argument is the playlist index of the chosen track. The request code is the
     * context menu group (ringtone, notification or alarm), which maps to a RingtoneManager type.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        // Stored first so the rationale dialog and onRequestPermissionsResult both know which
        // sound type and row the request is for.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Without storage access it still has to be asked for, and the ringtone is set later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says the user declined before;
            // otherwise the system prompt comes up directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The menu group is used as the request code, so
                            // onRequestPermissionsResult can map it back to a RingtoneManager
                            // type.
                            ActivityCompat.requestPermissions(Audio612868.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);
                            // Returns without clearing the pending fields, because the permission
                            // result still needs the stored row.
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        }
                        // The negative button and any other button end the flow with nothing
                        // pending.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
            return;
        }
        // Permission is already held, so the ringtone is set right away. Any other request code
        // sets nothing and just clears the pending state.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ID:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_ID:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager service to load LIST_FILENAME, passing maxAgeMillisecs along. onCreate
     * passes 86400000, or 0 while track info is showing or being fetched. The answer arrives as a
     * LOADED or NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.action.LOAD", null, this, Audio612868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", LIST_FILENAME);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the activities that count as parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static checker shared by all instances of this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets the dialog strings for one item. With real stream info the title gets two line
     * separators followed by the stream's song title, and the stream text becomes five lines:
     * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are always cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Compared by reference, so only the very object returned by ShoutcastInfo.empty() counts
        // as no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fields are cleared at once, so a state save that happens before the posted work runs no
     * longer records a fetch in progress. The dialog work goes through the main-thread handler, so
     * it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // Each new item opens the dialog at the top. Only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the active color computed by applyToolbarColors.
     * SHUFFLE keeps the current drawable and uses the normal icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.normalIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is shuffled. The service's list is shuffled only when its order differs from
     * the local one. When both are the same object, adopted in onServiceConnected, the first
     * shuffle already made the orders equal, so it is not shuffled twice. The mode is then saved
     * with a synchronous commit and the optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(LIST_STATE_SHUFFLE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the active color. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both ending in the normal icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, to the local list and to preferences, so the service, the
     * screen and later getRepeatMode calls all agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(LIST_STATE_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Back or an
        // outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it tests
     * whether the file exists under the cache service's path.
     */
    static boolean isCachedFile(Audio612868 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one. A null uri returns false, so no
     * fetch is started for it.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Step one of the ringtone flow on systems that gate system-settings writes. The system screen
     * reports back in onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION, and the storage
     * step follows from there.
     */
    private void requestSettingsPermission(final int requestCode, final int position) {
        // Stored here so onActivityResult can continue to the storage permission step with the
        // same sound type and row.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings
                                // access. The result comes back to onActivityResult under
                                // REQUEST_WRITE_SETTINGS_PERMISSION.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev822360.app1056216"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Hands a new list to the service while keeping its place. When the service's list is the
     * screen's current list, only the player state is copied. When it is a different playlist, the
     * method returns and the service keeps its own list. Otherwise the playing item is looked up
     * in the new list. Example: the service plays the item at index 4 of its list and the new list
     * holds it at 6, so the new list's current index becomes 6.
     */
    static void applyPlaylist(Audio612868 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist != null) {
                if (!playlist.isIdenticalTo(activity.playlist)) {
                    if (!playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playlist.getCurrentIndex();
                    // The old list's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is found in the new list, first by item and
                    // then by uri.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that failed gives -1, which is not a valid index, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = activity.audioService.getState();
            }
            // A service with no list at all simply receives the new one.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so quick taps replace its text instead of queueing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        int res;
        // -1 means no colour was given, so the normal color is taken from the toolbar theme's text
        // color. The active color is that theme's secondary text color, with the normal color as
        // its fallback, and stays equal to the normal color when the theme attribute is missing.
        if (color == -1) {
            res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                this.normalIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, res));
            }
        } else {
            this.normalIconColor = color;
        }
        this.activeIconColor = this.normalIconColor;
        res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, res), this.normalIconColor);
        }
        // Transport buttons, the title and the times use the normal color; the shuffle and repeat
        // indicators use the active color.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
    }

    /**
     * The second argument is the RingtoneManager type: ringtone, notification or alarm. Other
     * values make getSetTypeName throw while building an error toast.
     */
    private void setRingtone(int itemNumber, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem track;
            // An index outside the playlist gives null and the error toast below.
            if (this.playlist.isValidIndex(itemNumber)) {
                track = this.playlist.getItem(itemNumber);
            } else {
                track = null;
            }
            if (track != null) {
                // Live streams cannot be set. A ringtone also needs a phone radio, while
                // notification and alarm sounds do not.
                if (track.trackType.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The item, the playlist folder and the sound type go to SetRingtoneService,
                    // which does the work away from this screen.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not reset this one.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The playlist index is set even when the adapter has no item for it. The service is told to
     * play only when an item exists and the service is connected.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null && this.audioService != null) {
            // The service always gets this list first, so tapping a row also switches it away from
            // any other playlist. setAutoResume(false) leaves the start to the PLAY intent below.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, track);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.titleView = null;
            // A service that is known but not bound is bound with the play intent, and the bar is
            // updated when the connection arrives.
            if (!this.serviceBound) {
                this.bindingStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the RingtoneManager types ringtone, notification and alarm are valid. Anything else
     * throws IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so the no_track checks and the state
        // save still see the current title.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Seeds the manager's current playlist with a list built without the resource arrays but
     * carrying the current modes and this class's name as id. The four arrays go in the intent,
     * and the manager is asked to expand them and save the result. The EXPANDED broadcast then
     * installs the list.
     */
    private void refreshPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.action.EXPAND", null, context, Audio612868_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio612868/playlist_1056216_822360_612868";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio612868_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612868_track_files);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612868_track_titles);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612868_track_descriptions);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612868_track_types);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", LIST_FILENAME);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or defers it until the menu is created.
        this.updateRefreshMenu();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The saved scroll position
     * is restored each time.
     */
    private void refreshList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio612868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // Play the indicated track
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or paused on
                // another playlist. A session that is playing, or paused on this list, is not
                // interrupted. Either way the request is used up.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start nothing more is done.
                if (!this.playlistPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playlistPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(LIST_STATE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The stored name is used, defaulting to OFF. valueOf throws on an unknown stored name and
     * never returns null, so the fallback chain below is reached only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(LIST_STATE_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(LIST_STATE_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, with -1 for no such row stored as 0, along with the
     * player state and current index. It writes to the activity's own preferences, where
     * refreshList reads the row back.
     */
    private void savePlaylistState() {
        SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds the same playlist as this screen, not that it is playing. A paused
     * or stopped service with this list also returns true.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean writeOK;
        // Below API 23 there is no write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            writeOK = true;
        }
        else {
            writeOK = Settings.System.canWrite(this);
        }
        return writeOK;
    }

    private boolean isPhoneAvailable() {
        // Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone. A missing manager
        // counts as available.
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }

    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, startProgress
     * records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean startLater = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startLater = false;
        }
        this.startProgress = startLater;
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void hideRefreshMenu() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgress = false;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is idle, so this save does not overlap a save or
        // expansion already running.
        if (this.playlistExpandable && !Audio612868_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled so the sync does not finish against a stopped screen. A new one starts on the
        // next cache connection.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // bindingStarted is reset too, so onStart binds again. A bind still waiting for its
        // connection is released as well; the blinking starts again when that bind connects to a
        // paused service.
        if (this.serviceBound || this.bindingStarted) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        hideTitleBlink();
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // The receivers are removed and their fields cleared, so onStart registers fresh ones and
        // no broadcast is handled while the screen is stopped.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next lookups find the views again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * Resets the bar to "no track" when the service is missing or holds another playlist.
     * Otherwise it loads duration, position and title from the service and attaches a new seek
     * listener on each call.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.hideTitleBlink();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is used only when no title view is cached yet or the title
                    // shows no_track, so a title that came by broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater posted here keeps ticking only while the service stays playing.
                    if (this.audioService.isPlaying()) {
                        // Run the progress updater runnable, in one second
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The playlist is checked again when the user drags, since the service
                            // may have switched lists after the listener was attached. The time
                            // label follows the drag in either case.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while this playlist is the
        // one playing.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void hideTitleBlink() {
        // Does nothing until the current-time view has been looked up, since the blinker only
        // toggles that view.
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612868.PlaylistManager.action.SAVE", null, this, Audio612868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", LIST_FILENAME);
        // The manager reads the static current playlist when it handles the request, so it is set
        // before the service is started.
        Audio612868_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), means the row no longer
        // exists and is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending, so onCreate can tell after recreation that info was
        // being fetched.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(INSTANCE_BAD7HTML, lastBadHtml);
        savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(INSTANCE_START_PROGRESS, startProgress);
        savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes follow requestStoragePermission: each context menu group maps to its
     * RingtoneManager type. An empty results array (the request was interrupted) sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ID:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_ID:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to the superclass. The pending fields are cleared in every case,
                // so a second result cannot reuse the row.
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used. Access is checked directly, and only a request still
        // waiting for both code and row goes on to the storage step.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1) {
                    if (this.pendingPosition != -1) {
                        this.requestStoragePermission(this.pendingRequestCode, this.pendingPosition);
                    }
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The play button always hands this screen's list to the service and plays its
                    // current index, or 0 without a list. This also pulls the service away from
                    // another playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves to the previous track itself.
                // Otherwise only the local index moves and the rows are redrawn, so a later play
                // starts from the new row.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and confirms the new one
                // with a toast.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612868_activity_title);
        // The player bar is inflated from its stub. setInflatedId(View.NO_ID) leaves the inflated
        // root without an id, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean showingInfo = false;
        // Restores the info dialog fields, the failed uri, the title and the menu flags. A pending
        // item marks a fetch that was under way when the screen was recreated.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(INSTANCE_BAD7HTML);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.playlistPending = false;
        // With the manager idle, an expandable list is requested from the saved file with a
        // one-day limit, or 0 while info is showing or being fetched. A plain list is built at
        // once from the four resource arrays. With the manager busy, only the flags are set on a
        // fresh start, and the spinner is shown if an expansion is running.
        if (!Audio612868_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612868_track_types, R.array.Audio612868_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if (this.showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylistFromCache(maxAge);      // Try to get the last saved playlist that's no older than 1 day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio612868/playlist_1056216_822360_612868";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio612868_track_files, R.array.Audio612868_track_titles, R.array.Audio612868_track_descriptions, R.array.Audio612868_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio612868_track_types, R.array.Audio612868_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio612868_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // Volume keys on this screen control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending item.
                // With no task running it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Every item's id is the row position and its group id is the action, which is how
     * onContextItemSelected finds both. The pause and stop entries appear only for the current row
     * of the playlist the service holds. Restart also appears whenever both services are bound.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        Playlist pl = this.playlist;
        if (pl != null && pl.isValidIndex(position)) {
            AudioItem track = pl.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
            if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                menu.add(CONTEXT_MENU_PRIORITY1_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_cache);
                menu.add(CONTEXT_MENU_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_download);
            }
            if (this.audioCacheService != null) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(CONTEXT_MENU_PLAY_NOW_ID, position, 0, R.string.audio_context_menu_play);
            boolean activeRow = this.audioService != null && pl.isSamePlaylist(this.audioService.getPlaylist()) && pl.isCurrentIndex(position);
            if (activeRow) {
                menu.add(CONTEXT_MENU_PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP_ID, position, 0, R.string.audio_context_menu_stop);
            }
            if (activeRow || this.audioService != null && this.audioCacheService != null) {
                menu.add(CONTEXT_MENU_RESTART_ID, position, 0, R.string.audio_context_menu_restart);
            }
            if (track != null) {
                menu.add(CONTEXT_MENU_DELETE_FROM_CACHE_ID, position, 0, R.string.audio_context_menu_delete_cache);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        // An item without a row position goes to the superclass.
        if (itemID == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);

            case CONTEXT_MENU_RINGTONE_ID:
                if (showRingtoneMenu) {
                    // Where write-settings access is granted, the flow goes straight to the
                    // storage permission. Otherwise it asks for settings access first and
                    // continues in onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE_ID, itemID);
                    }
                    else {
                        requestSettingsPermission(CONTEXT_MENU_RINGTONE_ID, itemID);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION_ID, itemID);
                    }
                    else {
                        requestSettingsPermission(CONTEXT_MENU_NOTIFICATION_ID, itemID);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_ID:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM_ID, itemID);
                    }
                    else {
                        requestSettingsPermission(CONTEXT_MENU_ALARM_ID, itemID);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_ID:
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemID);
                        if (item != null) {
                            String text = this.describeItem(item);
                            // An empty description falls back to the app name wrapped in the same
                            // listening_to string.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_INFO_ID:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemID);
                    if (item != null) {
                        item.trackType.isLive();
                        // Recording the item and showing the progress dialog starts the fetch,
                        // which onPrepareDialog launches.
                        this.pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_PRIORITY1_DOWNLOAD_ID:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemID);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        // Fresh request codes keep this PendingIntent and the load intent's from
                        // matching earlier ones. With flags 0 an equal intent and code would
                        // return the existing PendingIntent and its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String trackTitle = item.title;
                        // The PLAY intent names this track, list and manager prefix, and carries a
                        // PendingIntent for loading LIST_FILENAME. It is handed to the cache
                        // service with the download so playback can follow the download.
                        Intent intent = new Intent("com.mivorio.dev822360.app1056216.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, itemID);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio612868_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio612868_PlaylistManager.createLoadIntent(this, LIST_FILENAME);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_ID:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemID);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        // A plain download has no autoplay intent; the fallback intent sets
                        // EXTRA_AUTOPLAY to false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemID);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_NOW_ID:
            case CONTEXT_MENU_CONTINUE_ID:
                this.playTrack(itemID);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE_ID:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Pause and stop act only on the service's current row of this playlist.
                    // Auto-resume is turned off first, so the service does not start again by
                    // itself.
                    if (samePlaylist && this.playlist.isCurrentIndex(itemID)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_ID:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemID)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_RESTART_ID:
                boolean refreshNeeded = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // For the playing row the service seeks to 0 and the cached progress is reset.
                    // For any other row only the cached progress is reset, which needs the cache
                    // service. The rows are redrawn only if something was reset.
                    if (samePlaylist && this.playlist.isCurrentIndex(itemID)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemID), 0);
                        }
                        refreshNeeded = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemID), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FROM_CACHE_ID:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemID);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent is sent to start the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        // Every group handled above returns true, even when its guards stopped it from doing
        // anything.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action, with its own icon.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list needs expanding. A spinner deferred by
        // updateRefreshMenu is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.updateRefreshMenu();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped so nothing touches this
        // activity after it is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll state is saved before the new expansion starts, so refreshList can return
            // to the same rows afterwards.
            case R.id.refresh:
                savePlaylistState();
                refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The text comes from the service's now-playing title when it has a track, with
                // the uri added for a shareable item. Example: title "X" with a shareable uri
                // gives the listening_to text for "X", a space and the uri. Without a track, the
                // current playlist item is described, and the app name is the last fallback.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll and player state are saved on every pause, so refreshList can restore them
        // even if the screen is destroyed afterwards.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only when its text is non-empty; otherwise its heading, line
            // and text are hidden together.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling right away
                            // would act on a view that has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams read the server's status page, unless that uri failed before, in
                // which case the plain info is shown at once.
                if (item.trackType.isLive()) {
                    if (isDifferentHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        HtmlFetchCallback htmlCallback = new HtmlFetchCallback(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
                        this.metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                MetadataCallback callback = new MetadataCallback(this, item);
                // Assets are opened through the asset manager, prefixed by the playlist folder
                // when one is set. Folder "music" with uri "a.mp3" opens "music/a.mp3". Other
                // items are read over HTTP.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
                this.metadataTask = httpMetadataTask;
                httpMetadataTask.execute(item.uri);
                return;
            }
            // The dialog is shown with nothing to fetch, so it is removed again on the next pass
            // of the main loop.
            if (this.handler != null) {
                this.handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        // The submenu entries are checked to match the saved shuffle and repeat modes each time
        // the menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts as OFF, so any mode not listed below checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are brought up to date here. If the manager finished expanding
        // while the screen was stopped, a new expansion is requested; if it finished saving, the
        // saved list is loaded with the one-day limit.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio612868_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound with a START intent. bindingStarted blocks a second bind while the
        // first is still connecting.
        if (!this.serviceBound && !this.bindingStarted) {
            this.bindingStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev822360.app1056216.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so it is true once the bind request is
            // accepted, before onServiceConnected.
            this.cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop cleared it, so a second onStart
        // does not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The bar is drawn at once from whatever state is known; it is redrawn when the player
        // connection arrives.
        this.updatePlayerUi();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the bar background is left as it was. The text colour is
        // still applied, and -1 there makes applyToolbarColors fall back to the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
