/*
 * Shows one audio playlist as a list with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from string-array resources or, when it is expandable, loaded and expanded by
 * Audio612875_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them, so service-driven updates arrive only between those calls.
 * Row context menus carry the action in the menu group id and the playlist position in the item
 * id, and onContextItemSelected decodes that pair. Shuffle and repeat modes persist in a shared
 * preferences file and are pushed to both the local playlist and the service's playlist.
 */
package com.mivorio.dev822360.app1056216;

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

/**
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this same instance to the PlaylistAdapter for
 * each of those roles.
 */
public class Audio612875
  extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it from AppInfo only in that
     * case, and both share paths pass it to AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;

    /**
     * When set, refreshPlaylistView or the player connection starts track 0 once both the service
     * and the playlist are present; onCreate clears it and each consumer resets it after checking.
     */
    private boolean pendingRefresh;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * The playlist shown in the list. A loaded or expanded list from the manager can replace it,
     * and so can the service's own list when the service already holds the same playlist; after
     * that both sides share one object.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand,
     * rather than one built in place. It is saved across configuration changes and checked by
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is, or should be, visible. It is saved, so onCreate
     * can see that the dialog is being restored and pass a zero maximum age to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch of track metadata or stream HTML. It is held so that cancelling the
     * progress dialog, or onDestroy, can cancel it.
     */
    MetadataTask infoTask;
    /**
     * The item whose track info is being fetched. It is parcelled into the saved state, so a
     * rotation during the fetch lets onCreate treat the info flow as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track info dialog. It is read from its ScrollView when state
     * is saved, reapplied when the dialog is prepared again, and reset to 0 for each newly fetched
     * item.
     */
    int trackInfoScrollY;
    /**
     * A live stream whose uri equals this value skips the HTML fetch and shows empty stream
     * details. The value is also kept in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Text for the sections of the track info dialog. fillTrackInfo resets them and the metadata
     * callback overwrites artist, album and year; onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Set when the activity hands over a retained instance during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainedInstance;

    private ActionTask cacheInfo;

    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Whether the refresh menu item is kept; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation that was requested while no refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressStarted;

    /**
     * Group (1 ringtone, 2 notification, 3 alarm) and playlist position that await a permission
     * answer; -1 in both means no request is pending. They outlive the trip to the system settings
     * screen or the permission prompt and back.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for active and inactive control icons; applyThemeColors replaces these initial
     * values with colours from the toolbar theme or from the swatch text colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Bound player service, set in playerConnection and cleared in onDestroy. Nearly every control
     * path checks it for null because the binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * playerBound becomes true in onServiceConnected, and playerStarting is true from the bind
     * request until onStop. Either flag prevents a second bindService in onStart, and either one
     * makes onStop unbind.
     */
    private boolean playerBound = false;
    private boolean playerStarting = false;
    /**
     * Last text put in the track title view. It is saved across configuration changes and compared
     * with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Initial value for all five menu switches below.
     */
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private boolean ringtoneMenuEnabled = enabledByDefault;
    private boolean notificationMenuEnabled = enabledByDefault;
    private boolean alarmMenuEnabled = enabledByDefault;
    private boolean shareMenuEnabled = enabledByDefault;
    private boolean shareActionEnabled  = enabledByDefault;

    /**
     * Next visibility for the current-time label; the blink runnable applies it and then inverts
     * it, so successive runs alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so the runnables posted to it run on the thread that
     * created the activity; the track info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, which marks a paused
     * track; it does nothing until that view has been looked up.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
    });

    /**
     * Moves the seek bar and the elapsed-time label to the service's position, and reposts itself
     * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop. It also ends once onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPos = audioService.getPosition();
                    // -1 is the service's no-position value, and the label then shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the request as pending and then checks the storage permission. When the permission is
     * held it sets the sound at once; otherwise it asks, optionally after a rationale dialog, and
     * onRequestPermissionsResult finishes the job. The group number doubles as the permission
     * request code, so groups 1, 2 and 3 reach the 0x01, 0x02 and 0x03 cases there.
     */
    private void handleSetSoundRequest(final int group, final int itemNo) {
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        // Stored before anything else, so the asynchronous permission answer can tell which item
        // and which sound were requested.
        pendingPermissionGroup = group;
        pendingPermissionItem = itemNo;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The confirm dialog uses one listener for both buttons; the switch tells them
                // apart, and only OK goes on to the system permission prompt.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User has agreed. Request the permission.
                                    ActivityCompat.requestPermissions(Audio612875.this,
                                        new String[]{permission},
                                        pendingPermissionGroup);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User has declined.
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User has declined.
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, group);
            }
        }
        else {
            // Group 1 maps to ringtone, 2 to notification and 3 to alarm. Any other value sets
            // nothing but still clears the pending request below.
            switch (group) {
                case 1:
                    setAsSound(itemNo, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemNo, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemNo, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Name of the file the playlist manager loads from and saves to; load, expand and save all
     * pass this same name, so they work on one file.
     */
    private String getPlaylistFileName() {
        return "Audio612875_playlist.json";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes maxAgeMillisecs
     * through to it. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.LOAD", null, this, Audio612875_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Builds the share text for one item. A title with any of album, artist or year yields "title
     * (album, artist, year)" with the empty parts and their commas left out; for example, title T,
     * no album, artist B and year 1999 give "T (B, 1999)". A title alone is used bare. A shareable
     * item then gets a space and its uri appended. Without a title the uri alone is used and
     * nothing is appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasAlbum) {
                        nowPlayingText += albumTitle;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    else {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }

                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }

                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A result is wrapped in the listening-to string resource; an empty one stays empty, so
        // callers fall back to the app's name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio612875_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is offered only when the shared ParentChecker reports the parent
     * reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen. When the right was granted, the
     * pending set-sound request continues through handleSetSoundRequest, which may still ask for
     * the storage permission; when it was not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPERATION_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    handleSetSoundRequest(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service. Previous and next talk to the service only when it is playing this
     * playlist; otherwise they move the local playlist cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Hands the service this playlist and starts the current track from its
                    // beginning, or track 0 when no playlist exists.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        // This list is not the one playing, so only the highlighted row moves and
                        // no playback starts.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts
                    // as on.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = loadRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The menu item id is the playlist position and the group id names the action, as added in
     * onCreateContextMenu. Items with id -1, and groups not listed here, go to the superclass. A
     * listed group that does nothing still reaches the final return true, so the selection counts
     * as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Setting a system sound needs the write-settings right first, and that right is only
            // checked from Android M on. Without it, requestWriteSettings sends the user to the
            // settings screen and onActivityResult resumes the request.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(1, index);
                        return true;
                    }
                    else {
                        requestWriteSettings(1, index);
                        return true;
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(2, index);
                        return true;
                    }
                    else {
                        requestWriteSettings(2, index);
                        return true;
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(3, index);
                        return true;
                    }
                    else {
                        requestWriteSettings(3, index);
                        return true;
                    }
                }
                break;
            }

            // Shares the item's text, and falls back to the listening-to string around the app
            // name when the item yields no text.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.trackType.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: { // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        // Queue the episode. When downloaded, play it
                        int reqCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // Play request that the cache service fires once the download finishes. It
                        // carries the track index, the playlist id, the manager prefix, an
                        // optional title, and a nested request that reloads the playlist file.
                        Intent succIntent = new Intent("com.mivorio.dev822360.app1056216.audio.action.PLAY", null, this, AudioService.class);
                        succIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
                        succIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            succIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_ID", list.id);
                        }

                        succIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_MANAGER_PREFIX", Audio612875_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            succIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TITLE", title);
                        }

                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent.getService matches existing intents by request code and
                        // intent filter but not by extras, so a reused code could hand back an
                        // earlier intent with its old extras.
                        Intent loadIntent = Audio612875_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
                        succIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                        0));

                        PendingIntent succPendingIntent = PendingIntent.getService(this, reqCode, succIntent, 0);

                        // A null PendingIntent aborts with a toast, and the menu action still
                        // counts as handled.
                        if (succPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download is requested directly;
                        // otherwise the cache service is started with a DOWNLOAD intent that
                        // carries the same autoplay request.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, succPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY_INTENT", succPendingIntent);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12: { // Queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        // Queues the download without autoplay, either directly or by starting the
                        // cache service.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 13: { // Cancel download
                Playlist list = playlist;

                // Cancelling needs the bound cache service; without it the group falls through to
                // the final return true.
                if (list != null && cacheService != null) {
                    AudioItem audioItem = list.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            case 16: { // Pause
                if (audioService != null) {
                    Playlist list = playlist;
                    if (list != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; resumePosition and auto-resume are cleared
                        // first.
                        boolean isCurrentEpisode = list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(index);

                        if (isCurrentEpisode) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null) {
                    Playlist list = playlist;
                    if (list != null) {
                        boolean isCurrentEpisode = list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(index);

                        if (isCurrentEpisode) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Restarts the row's progress. For the current track the service seeks to 0. In both
            // cases the cache record's saved progress is set to 0 when the cache service is bound,
            // and the list is redrawn.
            case 18: { // Mark-played
                if (audioService != null) {
                    Playlist list = playlist;
                    if (list != null) {
                        boolean changed = false;
                        boolean currentEpisode = list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(index);

                        if (currentEpisode) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(list.getUri(index), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(list.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly through the bound cache service, or by starting
            // that service with a DELETE intent.
            case 19: { // Delete cache
                Playlist list = playlist;

                if (list != null) {
                    AudioItem audioItem = list.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and restores the track info state. It then
     * chooses how the playlist arrives: loaded through the manager, built from resources at once,
     * or left to a manager that is already busy. The restore comes first because the restored
     * flags decide the maximum age of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean infoInProgress = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612875_activity_title);
        // setInflatedId(NO_ID) keeps whatever id the inflated layout gives its root.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore the track info state after a configuration change.
        if (savedInstanceState != null) {
            // Either a visible info dialog or a saved pending item means the info flow was in
            // progress.
            infoInProgress = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoInProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to start automatically; refreshPlaylistView or the player
            // connection consumes the value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is idle, this activity starts the work. When the manager is already
        // loading or expanding, its result broadcast will fill the playlist.
        if (!Audio612875_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612875_track_types, R.array.Audio612875_track_files);
          if (playlistExpandable) {
            refreshNeeded = true;
            long maxAge;
            // Passes a maximum age of 0 instead of one day (86400000 ms) while the info dialog or
            // its fetch is being restored.
            if (!infoInProgress && !showingTrackInfo) {
              // One day
              maxAge = 86400000L;
            } else {
              maxAge = 0L;
            }
            loadPlaylist(maxAge);
          } else {
            // A non-expandable playlist is built in place from the four resource arrays with the
            // saved shuffle and repeat modes, and the class name is used as its id.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Audio612875/playlist_1056216_822360_612875";
            Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio612875_track_files, R.array.Audio612875_track_titles, R.array.Audio612875_track_descriptions, R.array.Audio612875_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = loadShuffleMode();
            expander.repeatMode = loadRepeatMode();
            expander.id = getClass().getName();

            playlist = expander.build();
            refreshPlaylistView();
          }
        } else {
            // On a fresh start the flags are recomputed; after a configuration change the values
            // saved in the bundle stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio612875_track_types, R.array.Audio612875_track_files);
            }

            // An expansion in flight shows the spinner; while no menu exists yet,
            // startRefreshAnimation only records it in progressStarted.
            if (Audio612875_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the collected track info and clears showingTrackInfo when it is dismissed by
     * OK or cancel. Dialog 3 is the indeterminate progress dialog shown during the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3: // Progress dialog shown while the track info is loading.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the pending item
                        // and removes the dialog, so the next showDialog(3) builds it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Drops the share item when sharing is disabled and the refresh item when no refresh is
     * needed. A refresh animation recorded before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items this method fully handles return true. Shuffle choices, repeat choices without a
     * playlist and unknown items also go to the superclass, whose true result wins.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                // Get title and album info
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                          nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    // Append the URI of the current item if it can be shared
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            // Saves the scroll position before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
              savePlaylistPosition();
              expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Menu choices set the mode without a toast; processed is false, so the superclass
            // also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            // Repeat choices need a playlist; without one nothing changes and the superclass gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    processed = false;
                }
                break;

            default:
                processed = false;
                break;

        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return processed;
    }

    /**
     * Saves the list scroll position and the current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();

        retainedInstance = false;
    }

    /**
     * For dialog 2 it fills each section of the info view. For dialog 3 it starts the fetch that
     * later replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead of hiding
                    // the row.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(title);
                }

                // Artist, album, year, stream details and description all follow one pattern:
                // heading, divider and text are shown together when the text is non-empty, and
                // hidden together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text is laid out;
                        // scrolling earlier would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        else {
            if (id == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams show stream details instead of file metadata. A uri equal to
                    // lastBadHtml skips the HTML fetch and shows empty details at once.
                    if (item.trackType.isLive()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;

                            // The parsed stream info arrives through the listener and is shown via
                            // showTrackInfo, which posts to the handler.
                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.DocumentListener() {
                                @Override
                                public void onDocumentParsed(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            return;
                        }

                        // ShoutcastInfo.empty() is the shared empty instance, which fillTrackInfo
                        // recognises by identity and treats like no info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;

                    // Shared by the asset and HTTP paths. It clears the fetch state, then on the
                    // handler's thread replaces the progress dialog with the info dialog, keeping
                    // the item's title unless the metadata brings a non-empty one.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final AudioItem metadata) {
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        fillTrackInfo(item, null);
                                        if (metadata != null) {
                                            if (metadata.title != null && metadata.title.length() > 0) {
                                                trackInfoTitle = metadata.title;
                                            }
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        }
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened as file descriptors, with the playlist folder
                    // prefixed when one is set; for example, folder "a" and uri "b.mp3" open
                    // "a/b.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String fn = item.uri;
                            String parent = playlist != null ? playlist.folder : null;

                            if (parent != null && !"".equals(parent)) {
                                fn = parent + "/" + fn;
                            }

                            task.execute(getAssets().openFd(fn));
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other item is fetched by its uri over HTTP.
                    HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                    infoTask = httpTask;
                    httpTask.execute(item.uri);
                    return;
                }

                // With no pending item, for example after a cancelled fetch, this only closes the
                // progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the row menu, storing the row position as each item's id and the action as its group,
     * which is the pairing onContextItemSelected decodes. Ringtone needs a phone radio; download
     * items need a cacheable, non-live track; pause and stop appear only for the service's current
     * track; restart also appears whenever both services are bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Download and cache: the groups onContextItemSelected handles, where its conditions hold.
                if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_cache);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    if (cacheService != null) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
                }
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (current) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (current || (audioService != null && cacheService != null)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Negative positions, which mean no row, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
        else {
            return;
        }

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem modeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the group numbers passed by handleSetSoundRequest. A granted first
     * result sets the pending item as that sound, and an empty result array means the request was
     * cancelled. Every outcome, including codes passed to the superclass, clears the pending
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 0x01: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay!
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 0x02: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay!
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 0x03: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay!
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable playlists react here: a playlist that was already expanded is expanded
     * again, and a saved one is loaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
          AdManager.onActivityRestart();
            PlaylistStatus status = Audio612875_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
              loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only while a fetch is
     * running, and the scroll offset only while the info dialog is visible, read from its
     * ScrollView.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once, registers the local receivers for player, ringtone
     * and playlist-manager broadcasts, and refreshes the control bar. The null and flag checks
     * keep repeated onStart calls without an onStop from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        boolean starting = (!playerBound && !playerStarting);
        if (starting) {
            playerStarting = true;

            Intent intent = new Intent("com.mivorio.dev822360.app1056216.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value the play button and the download-then-play request also
            // send.
            intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, which keeps registration and unregistration paired.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs again from onServiceConnected once the player binding completes.
        updatePlaybackUi();
    }

    /**
     * Before Android M there is no runtime check, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony service counts as present. Otherwise a device reporting phone type NONE
     * has no phone service, which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tManager == null) {
            return true;
        }

        return (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds the services, unregisters the receivers and stops the animations.
     * titleView and seekBar are cleared so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio612875_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync reads the bound services, so it is cancelled before they are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService is called only for a live or pending binding, also after the service
        // disconnected. Unbinding a connection that was never bound throws.
        if (playerBound || playerStarting) {
            unbindService(playerConnection);
            playerBound = false;
            playerStarting = false;
        }
        // The blinking starts again when onStart's bind connects to a paused service.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour: the control bar keeps its background, but the text colour is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys in the shared audio preferences file; PLAYLIST_MODE_KEY holds the shuffle mode name.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Reads the stored repeat mode name, with OFF when it is absent; Enum.valueOf throws
     * IllegalArgumentException on a name that is not a constant. Only when no preferences object
     * is returned does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, applied to the shuffle mode with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none is
     * fully visible), plus the playlist's player state and current index. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index != -1 ? index : 0);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, retints the icon and persists the
     * mode; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and, separately, on the service's playlist, shuffling
     * each one when SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports an order different
                // from the local list, or when no local list exists.
                if (playlist != null ? !list.hasSameOrder(playlist) : true) {
                    list.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * With a refresh menu item present, it shows the progress view in that item and clears
     * progressStarted. Without one, it sets progressStarted so that onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        boolean start = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            start = false;
        }

        progressStarted = start;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressStarted = false;
    }

    /**
     * Stores the pending request and asks for confirmation before opening the system
     * write-settings screen for this package; onActivityResult picks up the answer.
     */
    private void requestWriteSettings(final int group, final int position) {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev822360.app1056216"));
                                startActivityForResult(intent, OPERATION_CAN_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User has declined.
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User has declined
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on which; back or a touch
     * outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask syncTask;

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Marks the index current locally. If the adapter yields an item there and the service is
     * bound, it hands the service this playlist and sends a play intent for that index. titleView
     * is cleared so the title view is looked up again. If the binding is not live, the same intent
     * is used to bind again; otherwise the control bar updates at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
          startService(intent);

          titleView = null;

          if (!playerBound) {
            playerStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
          } else {
            updatePlaybackUi();
          }
        }
    }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the
   * cache path for that name.
   */
  private boolean isCached(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Reconciles the cache service's records with the files on disk and with the player's state, off
   * the main thread, and redraws the list if any record changed. owner must be set before execute,
   * because the task reads the activity's fields directly.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
    Audio612875 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean changed = false;

      if (owner.playlist != null && owner.cacheService != null) {
        final boolean caching = CachePolicy.isCachingEnabled();
        final boolean queueing = CachePolicy.downloadOnQueue();

        if (owner.audioService != null) {
          boolean isPlayingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem = isPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();

          // isCancelled is checked for each item, so cancel(true) from onStop ends the loop early.
          for (int i = 0, len = owner.playlist.size(); i < len; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (owner.cacheService.isKnown(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                // A record marked cached keeps the flag only while caching is on and its file
                // exists. A DOWNLOADED record without the flag gains it when the file exists, and
                // otherwise drops back to NONE.
                if (cacheItem.cached) {
                  if (!(caching && owner.isCached(cacheItem.fileName))) {
                    owner.cacheService.setCachedFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // If we're caching and the file exists in the cache ...
                  if (caching && owner.isCached(cacheItem.fileName)) {
                    owner.cacheService.setCachedFlag(uri, true);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheStatus status = cacheItem.status;

                // Queued records start downloading when download-on-queue is on. A PLAYING or
                // STREAMING record that is not the current track of the playing list is set to
                // STOPPED.
                if (queueing && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLive()) {
                    owner.cacheService.startDownload(item.uri);
                  }
                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  if (!isPlayingList || !isCurrent) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's record is set to STREAMING, PLAYING or PAUSED from the live
              // player state.
              if (isPlayingList && isCurrent) {
                if (owner.audioService.isPlaying()) {
                  CacheItem.CacheStatus status;

                  if (owner.audioService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                  }
                  else {
                    status = CacheItem.CacheStatus.PLAYING;
                  }

                  owner.cacheService.setStatus(uri, status);
                  changed = true;
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int i = 0, len = owner.playlist.size();
          while (i < len) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.cacheService.isKnown(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                if (cacheItem.cached) {
                  if (!(caching && owner.isCached(cacheItem.fileName))) {
                    owner.cacheService.setCachedFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // If we're caching and the file exists in the cache ...
                  if (caching && owner.isCached(cacheItem.fileName)) {
                    owner.cacheService.setCachedFlag(uri, true);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
              }
            }

            // Next item ...
            i++;
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // A cancelled task, for example one stopped in onStop, never touches the list.
      if (!isCancelled()) {
        if (changed && owner.recycler != null) {
          RecyclerView.Adapter adapter = owner.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. lastBadHtml is volatile
     * and is read and written across threads.
     */
    private boolean isNewTrackHtml(String uri) {
        boolean rc;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                rc = true;
            }
            else {
                rc = false;
            }
        }
        else {
            rc = false;
        }

        return rc;
    }

    /**
     * Resets the dialog fields from an item. With real stream info, the title gains two line
     * separators and the current song, and the stream text lists status, listeners, peak, maximum
     * and bitrate, one per line; otherwise the stream text is empty. Artist, album and year are
     * always cleared, for the metadata callback to fill.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String extraSpacing = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + extraSpacing + extraSpacing + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            shoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + extraSpacing;
            shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + extraSpacing;
            shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + extraSpacing;
            shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + extraSpacing;
            shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Callback target for stream info. It clears the fetch state, then on the handler's thread
     * swaps the progress dialog for the info dialog with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; playback of another playlist
     * counts as not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the drawable already set, which the other branches
     * set to the same shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable
     * and are told apart by the inactive and active tints.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Retints both indicators from the stored modes; it is called after a playlist arrives or the
     * player connects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * With -1, the active colour becomes the text colour of the toolbar theme, and stays unchanged
     * if no theme resolves; with any other value, it becomes the given colour. The inactive colour
     * starts equal to it and becomes the theme's secondary text colour when a toolbar theme
     * exists. Transport controls and labels get the active colour, and the indicators the inactive
     * one until updateModeIcons sets them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks for mounted external storage, a valid index, a non-live track and, for ringtones, a
     * phone radio, then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows a toast naming the sound type or the problem.
     */
    private void setAsSound(int itemNo, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemNo) ? playlist.getItem(itemNo) : null;

                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and keeps it for the rest of the activity's life.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the seek bar and the elapsed label to zero, looking the seek bar up first if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts and ignores them unless the service is playing this
     * activity's playlist. State changes set the buttons, the blinking and the title; position
     * changes move the seek bar; now-playing text and errors update the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            int progress;

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.STATE");
                intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant; valueOf throws on
                // anything else, including null.
                AudioService.State state = AudioService.State.valueOf(statusStr);

                switch (state) {
                    // Preparing shows the new title and the pause button early, and restarts the
                    // progress at 0:00.
                    case Preparing:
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

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, any title other than the no_track placeholder is blanked.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows reflect the new player
                // state.
                adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    progress = intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text is blanked while the
                // player is stopped, unless the title already is the placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev822360.app1056216.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist reports the
     * service's list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the text in statusText, which survives configuration changes, before showing it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int OPERATION_CAN_WRITE_SETTINGS = 0x32;

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Publishes to the manager a playlist built from an expander that has only its name, modes and
     * id set, then asks the manager service to expand the four resource arrays into the playlist
     * file and save it. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612875_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio612875/playlist_1056216_822360_612875";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.id = getClass().getName();
      Audio612875_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612875_track_files);
      intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612875_track_titles);
      intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612875_track_descriptions);
      intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612875_track_types);
      intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", getPlaylistFileName());
      intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service's list is not
     * identical to the local one, the new list must be the same playlist or nothing happens; the
     * current track is then found in it by item, then by uri. For example, a service on item X at
     * index 3 and a new list holding X at index 5 makes 5 current. The player state is copied and
     * the resume position reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * takes the stored modes and is synchronised with the service; a missing file triggers an
     * expansion; of the errors, only an expansion failure stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusStr;

            String actionStr = intent.getAction();

            if ("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionStr)) {
                // Decided against the list shown before the replacement: false when no service is
                // bound or the service holds a different playlist, true when it holds none.
                boolean shouldStartPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldStartPlaying = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio612875_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // A loaded list is saved back through the manager at once.
                    savePlaylist();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionStr)) {
                // No usable saved file, so the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionStr)) {
                boolean shouldStartPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldStartPlaying = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio612875_PlaylistManager.getCurrentPlaylist();

                // No explicit save here, because the expand intent asked the manager to save after
                // expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.broadcast.ERROR".equals(actionStr)) {
                statusStr = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row and handles a pending auto-play. The requested track, or track 0 for
     * pendingRefresh, starts only if the player is stopped or paused on another playlist, and the
     * request is cleared once checked even when nothing started.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612875));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved place in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist list = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(list);

                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingRefresh = false;
            }
            else if (pendingRefresh) {
                Playlist list = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(list);

                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The manager saves its static current playlist, so this playlist is published there before
     * the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612875.PlaylistManager.action.SAVE", null, this, Audio612875_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        Audio612875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the seek bar up afresh. When this playlist is not the one playing, it resets the whole
     * control bar to the no-track state; otherwise it fills in duration, position, title and times
     * from the service. It starts the once-a-second progress loop while playing and attaches a
     * seek listener that reacts only to user drags.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when it is missing or still the no_track placeholder, so
            // an error message or an earlier title stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();
            // A duration of -1 shows 0:00.
            String timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Maps the three RingtoneManager types to their name strings; any other type throws
     * IllegalArgumentException.
     */
    private int getSoundTypeStringId(int type) {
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

        return resId;
    }

    private String getSoundTypeName(int type) {
        return getString(getSoundTypeStringId(type));
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and makes the label visible, since the blink may have left it hidden; it
     * does nothing while the label has not been looked up yet.
     */
    void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Bound cache service, set in cacheConnection; cacheBound controls binding in onStart and
     * unbinding in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Last swatch colour, used for the control bar background.
     */
    private int toolbarColor;

    private static final String EVENT_PREFIX = "Audio";

    /**
     * Track to play once the playlist and the service are ready, or -1 for none; it is read from
     * the AutoPlayTrack extra.
     */
    int autoPlayTrack = -1;

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * On connect, takes the service from the binder, refreshes the control bar and resumes
     * blinking for a paused current track. A service with no playlist, or an empty one, receives
     * this playlist; a service holding the same playlist replaces the local list, so both share
     * one object. A pending auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();

            playerBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);

                    if (samePlaylist) {
                        playlist = serviceList;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else {
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // playerStarting stays true here, so onStart will not bind again until onStop unbinds
            // and resets both flags.
            playerBound = false;
        }
    };

    /**
     * On connect, points the cache service at its current file, merges this activity's cache file
     * into it, and starts a CacheSyncTask to reconcile the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            String cacheFileName = "audio_cache.dat";
            cacheService.setCurrentFile(cacheFileName);
            cacheService.mergeCache("Audio612875_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.owner = Audio612875.this;
            syncTask.execute();
        }

        // Only the bound flag and cacheInfo are reset; cacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheInfo = null;
        }
    };
}
