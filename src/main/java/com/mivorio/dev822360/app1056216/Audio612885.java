/*
 * Activity that lists a playlist of audio tracks and controls their playback through a bound audio
 * service and a bound cache service. onCreate either builds the playlist directly from
 * string-array resources or asks a playlist manager service to load or expand it. The manager
 * answers with local broadcasts, which replace the playlist and hand it on to the audio service.
 * onStart binds both services and registers three local receivers, and onStop undoes each of
 * these, so bound services and receivers exist only between those two calls. Buttons, the options
 * menu and per-row context menus send intents to the audio, cache, ringtone or manager service,
 * and playback state comes back through broadcasts that update the seek bar, time labels, title
 * and play/pause buttons. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the activity's playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio612885 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ringtone type codes sent to SetRingtoneService and mapped to label strings by
     * getRingtoneTypeLabel. They are 1, 2 and 4, and any other value passed to that method throws.
     */
    static final int RINGTONE_TYPE_RINGTONE        = 1;
    static final int RINGTONE_TYPE_NOTIFICATION    = 2;
    static final int RINGTONE_TYPE_ALARM           = 4;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate spinner shown while metadata is fetched, and
     * DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO          = 2;
    static final int DIALOG_GETTING_TRACK_INFO  = 3;

    /**
     * Context menu group ids. onCreateContextMenu stores the row position as each entry's item id
     * and the action as its group id, so onContextItemSelected switches on the group and reads the
     * row from the item id. The three ringtone ids also serve as pendingPermissionType values and
     * as runtime permission request codes, which is how onRequestPermissionsResult maps a grant
     * back to a ringtone type.
     */
    static final int CTXMENU_SHOW_TRACK_INFO    =  6;
    static final int CTXMENU_SHARE              =  4;
    static final int CTXMENU_SET_RINGTONE       =  1;
    static final int CTXMENU_SET_NOTIFICATION   =  2;
    static final int CTXMENU_SET_ALARM          =  3;
    static final int CTXMENU_CACHE              = 11;
    static final int CTXMENU_STREAM             = 12;
    static final int CTXMENU_CANCEL_DOWNLOAD    = 13;
    static final int CTXMENU_PLAY               = 14;
    static final int CTXMENU_PLAY_TRACK         = 15;
    static final int CTXMENU_PAUSE              = 16;
    static final int CTXMENU_STOP               = 17;
    static final int CTXMENU_ZERO               = 18;
    static final int CTXMENU_REMOVE             = 19;

    private static boolean firstLaunch = true;

    /**
     * Extra read in onCreate. KEY_AUTO_PLAY_TRACK carries a row index that is played once both the
     * service and the playlist are ready, and -1 means none.
     */
    static final String KEY_AUTO_PLAY_TRACK           = "AutoPlayTrack";
    static final String KEY_FROM_NOTIFICATION         = "fromNotification";

    /**
     * Static, so it is shared by every instance of this activity. Only isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();


    /**
     * Track-info dialog state. onSaveInstanceState writes it and onCreate reads it back, so an
     * open dialog and its text survive recreation. fillTrackInfo and the metadata callbacks set
     * the strings, and onPrepareDialog displays them.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null, onSaveInstanceState saves it and
     * the restored activity treats a fetch as in progress. The callbacks, cancellation and
     * onDestroy set it back to null.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata or HTML fetch. The spinner's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Live-stream URL whose info page last failed with an error other than FETCH_FAILED.
     * hasNewMetadata returns false for that URL, so its page is not fetched again, and the value
     * is kept in instance state. Volatile, so a write made by the fetch listener is seen by
     * whichever thread reads the field next.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is built by the manager service from resources rather than locally.
     * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play row 0 once the service connects. refreshPlaylistView and the service
     * connection read it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * sees the flag and applies the spinner once the item is found.
     */
    private boolean refreshPending;

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand,
     * and by the service's own instance on connect when both are the same playlist.
     */
    private Playlist playlist;
    private ActionTask cacheObserver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Local broadcast receivers. Each is created and registered in onStart and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder when the matching connection connects. They stay null until then, which
     * is why almost every method checks them first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;


    /**
     * serviceBound becomes true on connect. bindPending covers the gap between bindService and
     * onServiceConnected. Together they stop onStart and playTrack from binding twice, and they
     * let onStop unbind in either state.
     */
    private boolean serviceBound = false;
    /**
     * True between cacheConnection connecting and onStop or a disconnect.
     */
    private boolean cacheBound;
    private boolean bindPending = false;

    /**
     * Colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;
    /**
     * -1 means not loaded yet, and onCreate then fetches the app's accent colour. It is also
     * passed to AppInfo.getAppName for share text.
     */
    int accentColor = -1;

    /**
     * Ringtone request in flight, as a menu group and a playlist row. -1 in either field means
     * none. They hold the request while the user visits the write-settings screen or answers the
     * storage permission dialog, and every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from KEY_AUTO_PLAY_TRACK. It is cleared to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text given to setTrackTitle, saved in instance state. Comparing it with
     * R.string.no_track decides whether broadcasts may overwrite or clear the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh item. It is null before the menu is created or when the item was
     * removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType playerType =  PlayerType.STREAM;

    /**
     * One Toast reused by showToast. Rapid mode changes then replace the text of the toast on
     * screen instead of creating a new toast each time.
     */
    private Toast toast = null;
    /**
     * Icon tints, recomputed by applyThemeColors. The shuffle and repeat indicators use
     * activeIconColor when off and defaultIconColor when on.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor  = 0xdfffffff;

    /**
     * Switches for optional menu entries. Nothing in this class changes them from true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * View references looked up lazily by the setters. onStop nulls trackTitleView and seekBar, so
     * they are found again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility that the next blink tick applies.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // Flips the label's visibility on each tick. stopBlinking stops the runner and
            // forces the label visible, so it never stays hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so it posts to the main looper. Fetch
     * callbacks use it to show or remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Seek bar poller that runs every 1000 ms. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service has no position, and the label shows 0:00.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Posted on the seek bar, so the next tick runs on the UI thread.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Row tap from PlaylistAdapter. A negative position, such as RecyclerView.NO_POSITION (-1) for
     * a row that is being removed, is ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "audio" + "_event", so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for a row. Every entry gets the row as its item id, so
     * onContextItemSelected knows which row to act on. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The track-info entry needs an item. Without one, only a generic header is set.
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(CTXMENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasPhoneRadio holds, and that method also returns true
            // when no TelephonyManager is available.
            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(CTXMENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CTXMENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CTXMENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CTXMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The download and playback entries, where onContextItemSelected acts on them.
            if ((item != null) && item.isCacheable() && !item.trackType.isLive()) {
                menu.add(CTXMENU_CACHE, position, 0, R.string.audio_context_menu_cache);
                menu.add(CTXMENU_STREAM, position, 0, R.string.audio_context_menu_download);
                if (cacheService != null) {
                    menu.add(CTXMENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(CTXMENU_REMOVE, position, 0, R.string.audio_context_menu_delete_cache);
            }
            menu.add(CTXMENU_PLAY, position, 0, R.string.audio_context_menu_play);
            // The row is the current track only when the service holds this same playlist and the
            // row is its current index. Pause and stop act only on that row.
            boolean currentTrack = (audioService != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currentTrack) {
                menu.add(CTXMENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CTXMENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current track, or for any row while both services are
            // bound, because restarting a non-current row only resets its cached progress.
            if (currentTrack || ((audioService != null) && (cacheService != null))) {
                menu.add(CTXMENU_ZERO, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
            // Screen title string, also used as the analytics title.
            return getString(R.string.Audio612885_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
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
            // Delegates to the shared ParentChecker with the key "material".
            return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission
     * with request code 50. The result code is not consulted, and canWriteSettings is checked
     * again instead. If writing is now allowed and a request is stored, it continues with
     * requestRingtonePermission, which asks for storage access next. Otherwise the stored request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                        requestRingtonePermission(pendingPermissionType,pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Service actions are sent as start-service
     * intents, and the resulting state comes back through AudioServiceReceiver.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist and starts at the playlist's current index,
                // or index 0 when there is no playlist, with resumePosition reset to 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                playIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX",(playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE",0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop only send the action. The buttons change when the STATE_CHANGED
            // broadcast arrives.
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the list redraws, and nothing
            // plays.
            boolean playingThisPlaylist = isPlayingCurrentPlaylist();
            if (playingThisPlaylist) {
                Intent previousIntent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            // Mirrors prev, advancing with reason MANUAL when the service is on another playlist.
            boolean playingThisPlaylist = isPlayingCurrentPlaylist();
            if (playingThisPlaylist) {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode writes the new mode to
            // preferences, which getShuffleMode reads next time.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops the blink runner and forces the label visible, so a tick that hid it cannot leave the
     * time hidden.
     */
    void stopBlinking() {
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * True when both exist and the service's playlist counts as the same as this one under
     * Playlist.isSamePlaylist. Playback state is not checked, so a stopped service on this
     * playlist also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService == null) || (playlist == null)) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }
    /**
     * Swaps the refresh icon for the progress layout. Without a menu item yet, refreshPending
     * stays true so onCreateOptionsMenu applies the spinner later.
     */
    private void showRefreshAction() {
        refreshPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Looks up the seek bar if it is missing, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings all playback widgets in line with the service. The seek bar is looked up again on
     * every call because onStop drops the reference. Controls are live only while the service
     * holds this playlist. In every other case they are disabled and reset.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean playingThisPlaylist = isPlayingCurrentPlaylist();
        if ((audioService != null) && playingThisPlaylist){
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no label is known, nothing was shown, or the
                // no-track text is showing, so an error or status already set by a broadcast is
                // kept.
                if ((trackTitleView == null)
                    || (statusText == null)
                    || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTime;
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                // A duration of -1 shows as 0:00.
                int trackDuration = audioService.getDuration();
                setTotalTime((trackDuration != -1) ? TimeFormatter.format(trackDuration) : "0:00");
                // Starts the one-second poller when the service is already playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Replaces the listener on each call. Only user drags act. The service seeks only
            // while it still holds this playlist, but the time label follows the drag in either
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // No service, or the service is on another playlist. The widgets show an idle state,
            // and the list redraws so no row keeps a playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Applies the repeat mode to the service, the local playlist, the icon and preferences.
     * Preferences are what getRepeatMode reads back, and commit writes them synchronously. A toast
     * appears only for a non-empty message, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Sets the shuffle mode on both playlists. Turning shuffle on reshuffles the local playlist.
     * The service's playlist is reshuffled only when its order differs from the local one. For
     * example, when both are the same object, the first shuffle already makes hasSameOrder true,
     * so the list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Runs a context menu action. The item id carries the row and the group id the action, and an
     * item id of -1 goes to the superclass. Every handled group returns true, even when nothing
     * could be done. Analytics lookups run only after the cache and play actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        int groupId = item.getGroupId();

        AudioItem ctxItem;
        Intent service_intent;

        switch (groupId) {
            // Stores the item and opens the spinner. The fetch itself starts in onPrepareDialog,
            // which runs before the dialog shows.
            case CTXMENU_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.trackType.isLive();
                        gettingTrackItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Ringtone path: with write-settings access, go straight to the storage permission
            // step. Otherwise the user is first sent to the system settings screen, and
            // onActivityResult resumes the request. Notification and alarm follow the same path.
            case CTXMENU_SET_RINGTONE: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CTXMENU_SET_RINGTONE,position);
                    }
                    else {
                        requestWriteSettingsPermission(CTXMENU_SET_RINGTONE,position);
                    }
                }
                break;
            }
            case CTXMENU_SET_NOTIFICATION: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CTXMENU_SET_NOTIFICATION,position);
                    }
                    else {
                        requestWriteSettingsPermission(CTXMENU_SET_NOTIFICATION,position);
                    }
                }
                break;
            }
            case CTXMENU_SET_ALARM: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CTXMENU_SET_ALARM,position);
                    }
                    else {
                        requestWriteSettingsPermission(CTXMENU_SET_ALARM,position);
                    }
                }
                break;
            }
            // Shares describeItem's text as plain text. An item whose description comes out empty
            // gets "listening to <app name>" instead.
            case CTXMENU_SHARE: {
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        ctxItem = playlist.getItem(position);
                        if (ctxItem != null) {
                            String trackDescription = describeItem(ctxItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. A bound cache service is called
            // directly; otherwise AudioCacheService is started with a DOWNLOAD intent carrying the
            // same URI, the autoplay flag and the pending intent. If the autoplay intent cannot be
            // built, an error toast is shown.
            case CTXMENU_CACHE: {
                if (playlist != null) {
                    ctxItem = playlist.getItem(position);
                    if ((ctxItem != null) && ctxItem.isCacheable() && !ctxItem.trackType.isLive()) {
                        // Every pending intent gets its own request code so
                        // that Android does not merge them.
                        int intentId = IdGenerator.next();
                        PendingIntent autoPlayIntent = newAutoPlayIntent(intentId,playlist,position,ctxItem.title);

                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(ctxItem.uri, false, true, autoPlayIntent);
                            } else {
                                service_intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service_intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", ctxItem.uri);
                                service_intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", true);
                                service_intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(service_intent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // The entry labelled download: a plain download without autoplay, either directly or
            // through a DOWNLOAD intent whose AUTOPLAY extra is false.
            case CTXMENU_STREAM: {
                if (playlist != null) {
                    ctxItem = playlist.getItem(position);
                    if ((ctxItem != null) && ctxItem.isCacheable() && !ctxItem.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(ctxItem.uri);
                            return true;
                        } else {
                            service_intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", ctxItem.uri);
                            service_intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", false);
                            startService(service_intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Otherwise the action is simply consumed.
            case CTXMENU_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (cacheService != null)) {
                    ctxItem = playlist.getItem(position);
                    if (ctxItem != null) {
                        cacheService.cancelDownload(ctxItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both play ids start the chosen row through playTrack.
            case CTXMENU_PLAY:
            case CTXMENU_PLAY_TRACK: {
                playTrack(position);
                trackEvent = true;
                break;
            }
            // Acts only on the service's current row of this playlist. Auto-resume is turned off,
            // so the service is not asked to resume later on its own.
            case CTXMENU_PAUSE: {
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    service_intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(service_intent);
                    return true;
                }
                break;
            }
            case CTXMENU_STOP: {
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    service_intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(service_intent);
                    return true;
                }
                break;
            }
            // Restart from zero. The current track seeks to 0 and its cached progress is reset.
            // Any other row only gets its cached progress reset, which needs the cache service.
            // The list redraws so progress markers update.
            case CTXMENU_ZERO: {
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refreshList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or through a DELETE intent to
            // AudioCacheService.
            case CTXMENU_REMOVE: {
                if (playlist != null) {
                    ctxItem = playlist.getItem(position);
                    if (ctxItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ctxItem.uri);
                            return true;
                        } else {
                            service_intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", ctxItem.uri);
                            startService(service_intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
    /**
     * Sets up the screen. The music controls are inflated before any button lookup because the
     * buttons live in the stub's layout. Saved state is restored before the playlist path is
     * chosen, because a restored fetch changes how fresh a loaded playlist must be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612885_activity_title);

        // With View.NO_ID the inflated root keeps the id from its own layout. A failed
        // inflation hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them. The other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the music controls and manage their state.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup recycler view that will show the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used later without a null check in several methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Skipped when the colour was already loaded.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean infoInProgress = false;

        // Keys match onSaveInstanceState. A restored statusText is shown again right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys mirror onSaveInstanceState. A restored GettingTrackInfo sets
            // infoInProgress, which forces the fresh playlist load below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                infoInProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags are restored so a refresh that was running before recreation shows its
            // spinner again once the menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK,-1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION,false);
        }
        autoPlayPending = false;

        // Three paths. If the manager is idle and the playlist is expandable, the manager is asked
        // to load its saved copy. If the manager is idle and the playlist is not expandable, the
        // playlist is built here from resources and shown at once. If the manager is busy, its
        // current playlist is reused.
        if (!Audio612885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio612885_track_types,
                R.array.Audio612885_track_files);
            if (playlistExpandable) {
                if (!refreshNeeded) {
                    refreshNeeded = true;
                }
                // A restored or in-progress track-info request passes 0 as the maximum age.
                // Otherwise a saved copy up to 86,400,000 ms old (24 × 60 × 60 × 1000, one day) is
                // accepted.
                long maxAge = (showingTrackInfo || infoInProgress) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Local build from the files, titles, descriptions and track-types arrays, with
                // the modes taken from preferences and the class name as the playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio612885/playlist_1056216_822360_612885";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio612885_track_files,
                        R.array.Audio612885_track_titles,
                        R.array.Audio612885_track_descriptions,
                        R.array.Audio612885_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state, expandability is worked out again so the refresh menu item
            // matches the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio612885_track_types,
                    R.array.Audio612885_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean showRefresh = Audio612885_PlaylistManager.isExpanding(this);
            if (showRefresh) {
                showRefreshAction();
            }
            // A playlist the manager already holds is shown until its answer replaces it. A
            // manager that holds none (its work ended with an earlier process) is asked to load.
            playlist = Audio612885_PlaylistManager.getCurrentPlaylist();
            // A manager that holds no playlist is asked to load one with the one-day age limit.
            if (playlist != null) {
                refreshPlaylistView();
            }
            else {
                loadPlaylist(86400000L);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container. onDelayedAdLoad repeats this later.
        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this,contentAd);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once. Their contents are refreshed in onPrepareDialog each
     * time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and forgets the item. The dialog is
                // removed only when a task was running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item stays only when refreshNeeded is set, and a pending spinner is applied to
     * it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // This is the point where refreshMenuItem first becomes available to show or hide the
        // refresh spinner.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this,contentAd);
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu actions. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int id = menuItem.getItemId();
        switch (id) {
            // Share text. For example, a service playing "Song" whose item is shareable with URI
            // "u" gives listening_to("Song") + " u". Without a service track, describeItem of the
            // current row is used. An empty result becomes listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                String trackTitle;
                if ((audioService != null) && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    trackTitle = AppInfo.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The repeat items need a playlist. The shuffle items leave handled false, so the
            // superclass also sees them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            }
            // Refresh saves the scroll position and playback state, then starts a new expansion,
            // which shows the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Prepares a managed dialog before it is shown. For the info dialog it fills every section
     * from the trackInfo fields. For the spinner it starts the right fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id,dialog);

        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track-has-no-title text.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                {
                    // Each optional section has a heading, a divider line and a text view. All
                    // three show together when the field is non-empty and are GONE otherwise.
                    // Album, year, shoutcast and description below follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                {
                    // Stream statistics built by fillTrackInfo. It is empty for files and for
                    // failed fetches.
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new text is laid out.
                            // trackInfoScrollY is the position saved before recreation, or 0 for a
                            // fresh dialog.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }
        }
        else {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // A null item means the fetch was cancelled or already finished, so the spinner is
                // removed in a post after this callback returns.
                final AudioItem item = gettingTrackItem;
                if (item == null) {
                    // Nothing is being retrieved any more; close the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Live streams fetch their info page unless this URL is recorded as bad, in which
                // case the dialog shows only the item's own data.
                if (item.trackType.isLive()) {
                    if (hasNewMetadata(item.uri)) {
                        gettingTrackItem = item;
                        HtmlFetchTask.DocumentListener listener = new HtmlFetchTask.DocumentListener() {

                            @Override
                            public void onDocumentParsed(ShoutcastInfo info) {
                                if (info != null) {
                                    showTrackInfo(item, info);
                                }
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // FETCH_FAILED does not mark the URL, so a network failure is
                                // tried again next time, while other errors stop further fetches
                                // for this URL.
                                if (errorCode != HtmlFetchTask.FETCH_FAILED) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }
                // Files get tag metadata through an asset task or an HTTP task. Both share this
                // listener, which also runs with a null result.
                gettingTrackItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {

                    @Override
                    public void onMetadataLoaded(final AudioItem metadata) {
                        // Cleared before posting, so from now on a save no longer records a fetch
                        // in progress.
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, ShoutcastInfo.empty());
                                    // fillTrackInfo first sets the base fields from the item. A
                                    // non-empty tag title then replaces the title, while artist,
                                    // album and year are taken from the tags even when they are
                                    // empty.
                                    if (metadata != null) {
                                        String title = metadata.title;
                                        if ((title != null) && (title.length() > 0)) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Get the path to the asset we want to load its metadata
                        String assetName = item.uri;
                        // Assets live under the playlist folder when it has one. For example,
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                            assetName = playlistFolder + "/" + assetName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetName);
                        assetTask.execute(fd);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                else {
                    // Non-asset tracks read their tags over HTTP from the item URI.
                    HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);
                    trackInfoTask = httpMetadataTask;
                    httpMetadataTask.execute(item.uri);
                    return;
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown. A mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                int checkItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :  R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                int checkItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = sub.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone menu groups set by requestRingtonePermission. If the first
     * result is a grant, the stored row is set as that ringtone type; otherwise nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CTXMENU_SET_RINGTONE: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtoneOfType(pendingPermissionIndex,RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case CTXMENU_SET_NOTIFICATION: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtoneOfType(pendingPermissionIndex,RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case CTXMENU_SET_ALARM: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtoneOfType(pendingPermissionIndex,RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including a denial and unrelated request
        // codes.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. EXPANDED status starts a new expansion, and
     * SAVED reloads the saved copy with the one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio612885_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is retained across a configuration change. onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores under the same keys. The scroll offset is read from the live
     * view only while the info dialog is showing, and the value from the last save is kept
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html",lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction",refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

    /**
     * True when the device has a phone radio, or when no TelephonyManager is available at all.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) ?
            true :
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Binds the audio service and the cache service, then registers the receivers.
     * BIND_AUTO_CREATE creates a service that is not yet running. The seek bar update at the end
     * shows the idle state until onServiceConnected calls it again with a real service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The pending flag stops a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent(
                "com.mivorio.dev822360.app1056216.audio.action.START",
                null,
                this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE",0);
            bindService(startIntent,playerConnection,Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart and saves work. An expandable playlist is saved unless the manager is busy
     * saving or expanding. Then the cache sync is cancelled, both services are unbound, the
     * receivers are removed, and cached views are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so its own save is not
        // overlapped.
        if (playlistExpandable && !Audio612885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The blinking starts again when onStart's bind connects to a paused service.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next onStart looks the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. Icon tints are reapplied in either
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int bodyTextColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps 4, 2 or 1 to the alarm, notification or ringtone label. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelId = -1;
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
        }
        if (labelId == -1) {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Tints the control icons and time labels. With -1, the text colour comes from the toolbar
     * theme attribute. If that attribute is missing, defaultIconColor keeps its earlier value,
     * which starts as 0xdfffffff.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                bodyTextColor = ThemeUtils.getTextColor(toolbarContext);
                defaultIconColor = bodyTextColor;
            }
        }
        else {
            defaultIconColor = bodyTextColor;
        }
        // activeIconColor is the theme's secondary text colour, falling back to defaultIconColor.
        // It marks the off state of shuffle and repeat.
        activeIconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            activeIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext,defaultIconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultIconColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(defaultIconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Builds share text. A title gets its non-empty artist, album and year in parentheses, e.g.
     * "Song (Artist, Album, 2001)" or "Song (2001)". The URI is appended after a space when
     * isSameItemCheck() holds. An untitled item uses its URI alone. A result is wrapped in
     * R.string.listening_to; an empty one, as for a null item, stays empty for the caller's fallback.
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            // do-while(false) lets the untitled case break out early with only the URI.
            do {
                String title = item.title;
                if ((title == null) || (title.length() == 0)) {
                    title = item.uri;
                    if ((title != null) && (title.length() > 0)) {
                        trackDescription = item.uri;
                    }
                    break;
                }
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of artist, album and year is
                // present. With none of them, the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder descBuilder = new StringBuilder();
                    descBuilder.append(title);
                    descBuilder.append(" (");
                    if (haveArtist) {
                        descBuilder.append(artist);
                        if (haveAlbum) {
                            descBuilder.append(", ");
                            descBuilder.append(album);
                        }
                        if (haveYear) {
                            descBuilder.append(", ");
                            descBuilder.append(year);
                        }
                    }
                    else {
                        if (haveAlbum) {
                            descBuilder.append(album);
                            if (haveYear) {
                                descBuilder.append(", ");
                                descBuilder.append(year);
                            }
                        }
                        else {
                            if (haveYear) {
                                descBuilder.append(year);
                            }
                        }
                    }
                    descBuilder.append(")");
                    title = descBuilder.toString();
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        trackDescription = title + " ";
                    }
                    trackDescription += item.uri;
                }
                else {
                    trackDescription = title;
                }
            } while (false);
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }


    /**
     * False for a null URL or for the URL recorded in lastBadHtml.
     */
    private boolean hasNewMetadata(String trackUrl) {
        return (trackUrl != null) && !trackUrl.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty path and an existing file at the
     * service's cache path for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
            && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Sets the info fields from an item and optional stream info. Artist, album and year are
     * cleared, so a file's tags must be written after this call.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The empty marker is compared by reference. With real info, the title becomes the item
        // title, two line separators and the current song.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            final String NL = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                item.title + NL + NL + info.getSongTitle() : item.title;
            StringBuilder sb = new StringBuilder();
            // Any non-zero status is shown as online.
            sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(NL);
            sb.append(getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners));
            sb.append(NL);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(NL);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(NL);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastText = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback. It clears the fetch state at once and posts the dialog
     * switch to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }


    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the PendingIntent that starts AudioService playing a given row of a given playlist.
     * It is used when a download finishes.
     */
    private PendingIntent newAutoPlayIntent(
        int intentId, Playlist playlist, int index, String title) {

        Intent autoPlayIntent = new Intent(
            "com.mivorio.dev822360.app1056216.audio.action.PLAY",
            null,
            this,
            AudioService.class);
        autoPlayIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
        autoPlayIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            autoPlayIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_ID", playlist.id);
        }
        autoPlayIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_MANAGER_PREFIX",
            Audio612885_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            autoPlayIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TITLE", title);
        }
        // Nested PendingIntent that reloads the playlist from Audio612885_playlist.json through
        // the manager. It gets its own fresh request code.
        Intent loadIntent = Audio612885_PlaylistManager.createLoadIntent(
            this, "Audio612885_playlist.json");
        autoPlayIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        // Flags 0: if a matching PendingIntent already exists, that one is returned unchanged.
        return PendingIntent.getService(
            this,intentId,autoPlayIntent,0);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if ((isPlaying) && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found lazily, and the text is dropped while the label does not exist.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no label is found, so it still reflects the last requested
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the request, then asks the user's consent. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Every other answer
     * clears the stored request.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent;
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev822360.app1056216"));
                            startActivityForResult(intent,50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });

    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a ringtone. When it is missing, the user gets an
     * explanation dialog or a direct permission request, with permissionType as the request code.
     * When it is already granted, the ringtone is set at once.
     */
    private void requestRingtonePermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
             != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio612885.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                // Cancel and any other button clear the stored request, the same
                                // as dismissing the dialog.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        }
        else {
            // The stored index was just set from the index argument, so it names the row chosen in
            // the menu.
            switch (permissionType) {
                case CTXMENU_SET_RINGTONE: {
                    setRingtoneOfType(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case CTXMENU_SET_NOTIFICATION: {
                    setRingtoneOfType(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case CTXMENU_SET_ALARM: {
                    setRingtoneOfType(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create();
        dialog.show();
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the track is not
     * live, and a ringtone needs a phone radio. Each failure shows a toast and returns. Only then
     * does SetRingtoneService receive the item, the folder and the type.
     */
    private void setRingtoneOfType(final int index, final int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            String noExternalStorage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel);
            Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLive()) {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            String liveStreamsDisabled = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel);
            Toast.makeText(this, liveStreamsDisabled, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Marks the row as current, then starts it if the service is connected. Without a connected
     * service, only the highlighted row changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, which holds the playlist it displays.
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((trackItem != null) && (audioService != null)) {
            // Start the audio track playing; changed state
            // will be broadcast, so our receiver will handle
            // this.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            playIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX",index);
            startService(playIntent);
            trackTitleView = null;
            // Binds with the play intent if no binding exists yet. Otherwise the widgets are
            // updated right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent,playerConnection,Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * SEQUENTIAL tints the icon with activeIconColor and SHUFFLE with defaultIconColor. The
     * shuffle mode keeps whatever drawable it already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The final
     * tint is activeIconColor for OFF and defaultIconColor for ONE_TRACK and ALL_TRACKS, because
     * the last setColorFilter call replaces the primary-colour filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service events need no handling here.
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            String action = intent.getAction();
            boolean playReady;
            boolean loaded = "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Decided before the playlist is replaced, so it compares the service with the old
                // playlist. It holds when the service has no playlist or is already on this one.
                playReady = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio612885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Modes come from preferences, then syncPlaylist keeps the service's current
                    // track on the new copy before the list redraws.
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again, then the widgets are synced. Blinking
                    // resumes if the service is paused on this playlist.
                    savePlaylist();
                    if (playReady) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            }
            else {
                boolean notLoaded = "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
                if (notLoaded) {
                    // Nothing was saved or the copy was too old, so the playlist is expanded
                    // instead.
                    expandPlaylist();
                }
                else {
                    boolean expanded = "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                    if (expanded) {
                        playReady = (audioService != null) &&
                            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();
                        newPlaylist = Audio612885_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncPlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (playReady) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                        // Expansion has ended, so the spinner is hidden even when no playlist came
                        // back.
                        hideRefreshAction();
                    } else {
                        boolean saved = "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
                        if (!saved) {
                            boolean error = "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.broadcast.ERROR".equals(action);
                            if (error) {
                                String statusStr = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS");
                                if (statusStr != null) {
                                    // valueOf throws IllegalArgumentException for a status name
                                    // the enum does not know.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING: {
                                            break;
                                        }
                                        case ERROR_EXPANDING: {
                                            hideRefreshAction();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handled = "com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!handled) {
                "com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies audio service broadcasts to the widgets. Every broadcast is ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.STATE");
                intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE",0);
                // The state name from the extra is turned back into the enum with valueOf. After
                // any state change the list redraws so row markers follow.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // While preparing, the pause button is already shown and the time is reset to
                    // 0:00. stopBlinking also ends any blinking left over from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stop clears the title unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // The current-time label blinks from here until a Preparing, Playing or
                    // Stopped state calls stopBlinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTime(timeStr);
                }
            }
            else
            if ("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track text. While the service is stopped, a real title
                // on screen is cleared instead of being replaced.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                if ((audioService != null) &&
                    (audioService.getState() == AudioService.State.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else
            if (!"com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev822360.app1056216.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Takes the service from the binder, then aligns playlists. A service with no playlist, or an
     * empty one, gets this playlist. A service holding the same playlist gives its own instance to
     * the activity and the adapter, so both share one current index. Then any requested autoplay
     * runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            // Set after the service is known, so updateSeekBar and isPlayingCurrentPlaylist see
            // it.
            serviceBound = true;

            updateSeekBar();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's row wins over autoPlayPending and is used only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes here. audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Points the cache service at its shared file, merges this screen's cache file into it, then
     * starts the background sync against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio612885_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Asks the manager to load Audio612885_playlist.json with a maximum age in milliseconds. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxDataAge) {
        Intent managerIntent = new Intent(
            "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.LOAD",
            null,
            this,
            Audio612885_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612885_playlist.json");
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS",maxDataAge);
        startService(managerIntent);
    }


    /**
     * Starts a manager expansion from the resource arrays and asks it to save afterwards. The
     * reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
            "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio612885_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio612885/playlist_1056216_822360_612885";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // Before the request goes out, the manager receives a playlist built from this activity's
        // name, modes and id but without resource arrays.
        Audio612885_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID",R.array.Audio612885_track_files);
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio612885_track_titles);
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio612885_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio612885_track_types);
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME","Audio612885_playlist.json");
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager, which may be null, then asks it to write the json
     * file.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent(
            "com.mivorio.dev822360.app1056216.Audio612885.PlaylistManager.action.SAVE",
            null,
            this,
            Audio612885_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612885_playlist.json");
        Audio612885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current
    // track of the playlist that the service is playing.
    private void syncPlaylist(final Playlist toList) {
        if ((audioService == null) || (toList == null)) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When the service's playlist is not identical to this one, the new list goes to the
            // service only if it is the same playlist. Its current index is then set to the
            // service's current track.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(toList)) {
                    return;
                }
                // The service's index is kept when it still points at its current item. Otherwise
                // the item is searched in the new list, by object first and then by URI. For
                // example, a track whose entry moved from row 2 to row 5 is found at 5.
                int playlistIndex = servicePlaylist.getCurrentIndex();
                boolean sameItem = ((playlistIndex != -1) &&
                    AudioItem.areSame(servicePlaylist.getItem(playlistIndex),audioService.getCurrentItem()));
                if (!sameItem) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        playlistIndex = toList.indexOf(currentItem);
                        if (playlistIndex == -1) {
                            playlistIndex = toList.indexOf(currentItem.uri);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }
                if (toList.isValidIndex(playlistIndex)) {
                    toList.setCurrentIndex(playlistIndex);
                }
            }
            // The player state is copied whenever the service had a playlist. The service receives
            // the new list in every case that gets past the returns.
            toList.playerState = audioService.getState();
        }
        audioService.setPlaylist(toList);
        audioService.resumePosition = 0;
    }

    /**
     * Activity-wide preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity",MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when unset. valueOf throws for an unknown stored
     * name. The playlist, then the service, then SEQUENTIAL serve as fallbacks when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        shuffleMode = (prefs != null) ?
            Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        repeatMode = (prefs != null) ?
            Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps in the playlist. It restores the saved scroll row, then handles a pending autoplay
     * once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,this,this,playlist, R.layout.audio_list_row_audio612885);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll row comes from savePlaybackState, defaulting to 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int firstItem = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence makes this isStopped() || (isPaused() && !playlistsMatch). A
                // stopped service always takes the requested track. A paused service takes it only
                // when it holds another playlist. When the service is neither stopped nor paused,
                // nothing is started.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing to autoplay, the method ends here and the flags stay as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as above: isStopped() || (isPaused() && !playlistsMatch), so a
                // paused service already on this playlist keeps its place instead of jumping to
                // track 0.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, and with a playlist its player state and current index,
     * in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, which is saved as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Brings the cache service's per-track status in line with the files on
    // disk and with what the audio service is playing.
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reads the outer activity's fields from the background thread.
         */
        Audio612885 activity = Audio612885.this;

        /**
         * Walks every playlist row whose URI the cache service knows and corrects its cached flag
         * and status. It returns whether anything changed, so the list redraws only when needed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // Caching and queue policies are read once for the whole pass.
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean queueEnabled = CachePolicy.downloadOnQueue();
                if (activity.audioService != null) {
                    // samePlaylist means the service holds this playlist. isCurrent, below, means
                    // this row is the service's current item.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(serviceItem);
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A row marked as cached loses the mark when caching is off or its
                                // file is missing.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Marked as cached but the file is gone.
                                        activity.cacheService.setCachedFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded row that is not yet flagged is flagged when its
                                    // file exists. Otherwise it goes back to NONE.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                // Queued rows start downloading when queue downloads are enabled.
                                // A PLAYING or STREAMING status left on any row that is not the
                                // service's current one becomes STOPPED.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (queueEnabled && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.trackType.isLive()) {
                                        activity.cacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current row takes its status from the service:
                            // STREAMING or PLAYING while playing, or PAUSED. A service that is
                            // neither playing nor paused leaves the row's status unchanged.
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
                                activity.cacheService.setStatus(uri, newStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the flag and file checks run, and play
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Marked as cached but the file is gone.
                                    activity.cacheService.setCachedFlag(uri, false);
                                }
                                else {
                                    // Rows that are neither flagged nor downloaded need no change.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list redraws only for a pass that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
