/*
 * Shows one playlist of audio tracks in a RecyclerView, plays them through a bound AudioService
 * and tracks their download state through a bound AudioCacheService. onCreate either builds the
 * list from resource arrays or asks Audio612866_PlaylistManager, started as a service, to load or
 * expand it; results return as local broadcasts, with the list itself read from the manager's
 * static getCurrentPlaylist. onStart binds both services and registers three receivers, and onStop
 * undoes each step. The connection callbacks make this screen's playlist and the service's agree
 * before any requested auto-play runs. Repeat and shuffle modes persist in shared preferences.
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
import android.graphics.drawable.Drawable;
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

public class Audio612866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The CONTEXT_ values play three roles: the group id of a context menu entry (whose item id is
     * the row position), the code kept in pendingPermissionCode, and the permission request code
     * that onRequestPermissionsResult switches on. They must stay distinct from one another and
     * from WRITE_SETTINGS_REQUEST_CODE, or one flow would be taken for another.
     */
    private final static int CONTEXT_PLAY = 14;
    private final static int CONTEXT_NOW_PLAYING = 15;
    private final static int CONTEXT_PLAY_PAUSE = 16;
    private final static int CONTEXT_PLAY_STOP = 17;
    private final static int CONTEXT_SEEK_TO_PROGRESS = 18;
    private final static int CONTEXT_RINGTONE = 1;
    private final static int CONTEXT_NOTIFICATION = 2;
    private final static int CONTEXT_ALARM = 3;
    private final static int CONTEXT_SHARE = 4;
    private final static int CONTEXT_CACHE = 11;
    private final static int CONTEXT_DOWNLOAD = 12;
    private final static int CONTEXT_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_DELETE_CACHE = 19;
    private final static int CONTEXT_TRACK_INFO = 6;
    @SuppressWarnings("CanBeFinal")
    private static boolean defaultEnabled = true;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone, notification or alarm request.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo's accent colour, and both share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Hold which sound type (a CONTEXT_ value) and which row were asked for while a permission
     * dialog or the settings screen is up. -1 in both means nothing is pending; every ending path,
     * granted, refused or cancelled, resets them to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;
    /**
     * Set from the return value of bindService in onStart, so a bind that fails is tried again on
     * the next start; cleared in onStop after unbinding.
     */
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, its text replaced on each showToast call.
     */
    private Toast toast = null;
    /**
     * Copy of the title text last passed to setTrackTitle, kept even when the view was not found;
     * the receivers compare it with the no_track string, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Both are replaced by applyTheme. primaryColor tints the play controls and texts and marks an
     * active shuffle or repeat state; accentColor marks inactive ones.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only after onServiceConnected. bindRequested marks a bind issued from
     * onStart or playTrack, so neither issues a second one while the first is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the matching connection callback runs; each is taken from the binder's
     * serviceReference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on each cache-service connection; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Decide which context menu entries are added and whether the share action item stays in the
     * options menu; the sound entries check their flag again when selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Visibility that the next blink tick applies to the current-time view; flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Root view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of track-info dialog 2. showTrackInfo or the metadata listener fill these before
     * calling showDialog(2); they are saved and restored so the dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up; saved under
     * "GettingTrackInfo" and restored in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The fetch running for dialog 3; cancelled when that dialog is cancelled and in onDestroy,
     * and cleared as soon as a result is shown.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose page fetch failed; isNewHtml refuses to fetch that uri
     * again. volatile makes a write on one thread visible to reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Audio612866_PlaylistManager must load
     * or expand; it decides whether onStop saves the list and onRestart refreshes it, and it is
     * set together with refreshNeeded.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first row is played once both the service and the playlist exist;
     * onServiceConnected and updateAdapter clear it after acting.
     */
    private boolean autoPlayOnConnect;
    private boolean configChanging;
    @SuppressWarnings("unused")
    private ActionTask cacheBinding;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there;
     * showTrackInfo and the dialog code post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or updateAdapter first sees both a playlist and the service handles it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's list. It may be replaced by the service's copy of the same playlist, after
     * which both hold one object, or by a list the manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu finds it, and stays null when the refresh
     * item was removed; progressWhenReady remembers a spinner asked for before the item existed;
     * refreshNeeded keeps the refresh item in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * True while track-info dialog 2 is meant to be visible; its OK button and cancel clear it,
     * and it is saved and restored.
     */
    boolean showingTrackInfo;

    /**
     * Views cached on first lookup; onStop clears titleView and seekBar, and updateControls looks
     * the seek bar up again on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * On connect the service reference is taken, the controls are redrawn, and this screen's
     * playlist and the service's are made to agree before any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast requires the bound service to return a ServiceBinder from its onBind.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = ((AudioService) serviceBinder.serviceReference.get());
            serviceBound = true;
            // Controls are redrawn from the service before the playlist is reconciled; while the
            // service holds another list or none, this shows the no-track state.
            updateControls();
            // A paused track shows a blinking time
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                // See if we are playing from another playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service list is treated like none, so this screen's list is handed over
                // in the else branch.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // We are playing from the same playlist, but the service's copy may have more items
                        playlist = audioPlaylist;
                        // Every hand-over in this class clears resumePosition and turns
                        // auto-resume off in the same way before playback is asked for.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                else
                {
                    // Our service does not have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A launch index wins over autoPlayOnConnect, and both are cleared so a later
                // reconnect does not play again. If the adapter does not exist yet, playTrack
                // finds no item and plays nothing, yet the request is still cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                }
                else if (autoPlayOnConnect)
                {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }

            // The indicators are redrawn with the persisted modes once the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes: audioService keeps its last reference and bindRequested stays
            // set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the shared cache file and a background pass
     * reconciles this playlist's cache records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = ((AudioCacheService) serviceBinder.serviceReference.get());
            cacheBound = true;
            // Use the shared cache file and merge this screen's own cache file into it
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio612866_cache.dat");
            // A fresh reconciliation pass runs for each connection; its activity field must be set
            // before execute because doInBackground reads the services and the playlist through
            // it.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio612866.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time on and off while paused
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Starting from blinkVisible false, the first tick hides the time and sets the
                // flag, the second shows it again, and so on while the timer runs.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text from a track. A title with album "A", artist "B" and year "1999" gives
     * "Title (A, B, 1999)". With only the year it gives "Title (1999)". Remote items get " " plus
     * their uri appended. Without a title, only the uri is used. A description is wrapped in the
     * listening_to string; an empty one stays empty, so callers fall back to the app's name.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Null and empty strings both count as missing.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else
                    {
                        // Without an album the remaining parts move up: artist "B" and year "1999"
                        // give "Title (B, 1999)", and artist "B" alone gives "Title (B)".
                        if (hasArtist)
                        {
                            title = title + artist;
                            if (hasYear)
                            {
                                title = title + ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // A shareable item titled "T" with uri "u" becomes "T u" before the listening_to
                // wrapping.
                if (item.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            }
            else
            {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0)
                    description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Reacts to the player's local broadcasts. Every action is ignored while the service holds a
     * different playlist or none, so another list's progress, titles or errors never reach these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED".equals(action))
            {
                String stateAction = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.STATE");
                intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that AudioService.State does not have, so the STATE
                // extra must always carry one of its constant names.
                AudioService.State state = AudioService.State.valueOf(stateAction);
                switch (state)
                {
                    // Preparing shows the service's title, a zeroed position and the pause button,
                    // and stops any blinking.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updateControls sets the seek range and schedules progressUpdater, which
                    // keeps reposting itself every second while the service plays.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // A pause keeps the shown position and makes it blink until play, prepare or
                    // stop arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again when the cached reference was cleared.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // On stop the position resets, play is shown, and the title is blanked
                        // unless it is null or already reads no_track, so a no-track label stays
                        // visible.
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Reset state
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Refresh the list so the playing item is shown
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED".equals(action))
            {
                // The value goes straight into the seek bar, whose max updateControls takes from
                // getDuration, and is formatted by TimeFormatter; a missing extra reads as 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev822360.app1056216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is dropped
                // unless the label reads no_track or statusText is null: label no_track with new
                // text "Song" shows "Song", label "Old" with "Song" shows an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev822360.app1056216.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch; TRACK_CHANGED matches none of the
                // branches and does nothing after the playlist check.
                String message = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies Audio612866_PlaylistManager's results. The manager hands the list over through its
     * static getCurrentPlaylist rather than in the intent, so each branch reads it from there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service is pointed at the new list
                // when it has no list or holds the same playlist that this screen showed so far.
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The new list takes the persisted repeat and shuffle modes rather than whatever
                // it carried.
                Playlist.RepeatMode loop = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio612866_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = loop;
                    playlist.shuffleMode = shuffle;
                    // The service receives the new list first, so the adapter and indicators drawn
                    // next match what will play.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved at once; the expand request asks the manager to save
                    // on its own through SAVE_AFTER_EXPANDING, so the expanded branch has no such
                    // call.
                    savePlaylist();
                    // If we were playing, set it again
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Controls and blinking are worked out again because the list object the
                    // service holds has changed.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list to load, the list is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loop = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio612866_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = loop;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If we were playing, set it again
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra uses the PlaylistManager extra prefix, not this screen's action
                // prefix, and must name a PlaylistStatus constant or valueOf throws. Only a failed
                // expansion changes anything here: it stops the spinner that expandPlaylist
                // started.
                String status = intent.getStringExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens. Callers assign the new list to the
        // playlist field first, so the isIdenticalTo check compares the service's list with the
        // new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null)
            {
                if (!audioList.isIdenticalTo(playlist))
                {
                    // A service playing some other playlist is left untouched; the early return
                    // skips setPlaylist.
                    if (!audioList.isSamePlaylist(newPlaylist))
                        return;
                    // Use updated index
                    int index = audioList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so that savePlaybackState stores it with the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for identical lists too, and when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles the cache service's records for each row of this playlist with the files on disk
     * and with what the audio service is playing, off the main thread, then redraws the list if
     * anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio612866 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changedStatus = false;
            // Without a playlist or a bound cache service no work is done and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When isCachingEnabled is false the file checks below are skipped and
                // cacheFileExists stays false, so every cached flag is cleared and every
                // DOWNLOADED record without the flag drops to NONE.
                boolean checkFileOnPlay = CachePolicy.isCachingEnabled();
                boolean downloadOnQueue = CachePolicy.downloadOnQueue();
                if (activity.audioService != null)
                {
                    // isCurrentItem only matters together with isCurrentList; for any other list
                    // the rows are compared with AudioItem.empty().
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is read before every row, so a cancel from onStop ends the loop
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String trackUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Uris the cache service does not know skip the repairs but can still
                        // receive a playing status further down.
                        if (activity.audioCacheService.isKnown(trackUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                            // A cached flag whose file is gone, or whose file name is empty, is
                            // cleared.
                            if (cacheItem.cached)
                            {
                                boolean cacheFileExists = false;
                                if (checkFileOnPlay)
                                {
                                    cacheFileExists = !(activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                }
                                if (!cacheFileExists)
                                {
                                    activity.audioCacheService.setCachedFlag(trackUri, false);
                                    changedStatus = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // Need to fix file and download status
                                boolean cacheFileExists = false;
                                // A DOWNLOADED record without the cached flag is repaired either
                                // way: the flag is restored if the file exists, else the status
                                // becomes NONE; changedStatus is set in both cases.
                                if (checkFileOnPlay)
                                {
                                    cacheFileExists = !(activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                }
                                if (cacheFileExists)
                                {
                                    activity.audioCacheService.setCachedFlag(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                }
                                changedStatus = true;
                            }

                            // Start downloading if QUEUED
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued rows start downloading only when the policy allows it and the
                            // item is cacheable and not live; a queued row skipped here stays
                            // QUEUED.
                            if (downloadOnQueue && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isCacheable() && !item.trackType.isLive())
                                {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            // Stop any streaming or playing items that do not match the current item/list
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // A PLAYING or STREAMING record belongs to a stale row once this
                                // list is not the service's or the row is not its current item;
                                // such rows become STOPPED.
                                if (!isCurrentList || !isCurrentItem)
                                {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                    changedStatus = true;
                                }
                            }
                        }
                        // Ensure the current playing status if the item is in the playlist
                        if (isCurrentList && isCurrentItem)
                        {
                            // Only playing (streaming or not) and paused states are written; in
                            // any other state the current row keeps its record.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changedStatus = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                changedStatus = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file repairs run, and no playing status
                    // is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String trackUri = item.uri;
                        if (activity.audioCacheService.isKnown(trackUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                            if (cacheItem.cached)
                            {
                                boolean cacheFileExists = false;
                                if (checkFileOnPlay)
                                {
                                    cacheFileExists = !(activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                }
                                if (!cacheFileExists)
                                {
                                    activity.audioCacheService.setCachedFlag(trackUri, false);
                                    changedStatus = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // Need to fix file and download status
                                boolean cacheFileExists = false;
                                if (checkFileOnPlay)
                                {
                                    cacheFileExists = !(activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                }
                                if (cacheFileExists)
                                {
                                    activity.audioCacheService.setCachedFlag(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                }
                                changedStatus = true;
                            }
                        }
                    }
                }
            }
            return changedStatus;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so the adapter can be notified directly; the whole list is
         * redrawn since the changed rows are not tracked.
         */
        @Override
        protected void onPostExecute(Boolean mustNotify)
        {
            // Make sure we did not cancel
            if (isCancelled())
                return;
            // Tell the adapter they changed if necessary
            if (mustNotify && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Second step of setting a track as a sound: ensures WRITE_EXTERNAL_STORAGE, then calls
     * setAsSound. what and item are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later, and what doubles as the permission request code.
     */
    private void checkStoragePermissionAndSet(int what, int item)
    {
        pendingPermissionCode = what;
        pendingPermissionItem = item;
        // The permission is checked on every call, so one revoked in the system settings sends the
        // flow back through the request path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user confirms first: OK requests
            // the permission, while Cancel, any other button or dismissing the dialog clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio612866.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingPermissionItem = -1;
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                // Otherwise the permission is requested at once and the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
            }
        }
        else
        {
            // A code other than these three does nothing here but still clears the pending request.
            switch (what)
            {
            case CONTEXT_RINGTONE:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // The time and title setters look their view up only while no reference is cached; a view
        // missing from the layout makes the call a no-op.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so later comparisons and the saved
        // state still see the text.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    void stopBlink()
    {
        // Needs both the timer and the time view; the time is left visible so stopping never
        // leaves it hidden halfway through a blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second through seekBar.postDelayed while it reports playing, and
     * stops rescheduling itself as soon as it does not; updateControls starts it. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks Audio612866_PlaylistManager to read the saved list file; PlaylistManagerReceiver
     * handles PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track info was
     * showing or being fetched and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.action.LOAD", null, this, Audio612866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612866_playlist.json");
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays through the manager. This expander gets no
     * withResources call, unlike the one in onCreate's non-expandable branch; its list becomes the
     * manager's current playlist and the resource ids travel in the intent. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612866_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio612866/playlist_1056216_822360_612866";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist expandedList = expander.build();
        Audio612866_PlaylistManager.setCurrentPlaylist(expandedList);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612866_track_files);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612866_track_titles);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612866_track_descriptions);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612866_track_types);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612866_playlist.json");
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current list, then scrolls to
     * the row saved by savePlaybackState; nothing happens before onCreate has set up the
     * RecyclerView.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612866));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scroll to the saved item
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Pending auto-play runs only if the service is stopped, or paused on another playlist, so
        // a track of this list the user paused is not restarted; the request is cleared either
        // way.
        if (playlist != null && audioService != null)
        {
            boolean matchedAudioPlaylist;
            if (autoPlayTrack >= 0)
            {
                matchedAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !matchedAudioPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnConnect = false;
            }
            else if (autoPlayOnConnect)
            {
                matchedAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !matchedAudioPlaylist)))
                {
                    playTrack(0);
                }
                autoPlayOnConnect = false;
            }

        }
    }

    /**
     * A named preferences file, shared by every component that opens it under the same name, holds
     * the repeat and shuffle modes; the row position and player state go to this activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev822360.app1056216.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and valueOf throws for a stored name that is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks are used only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode loopMode = null;
        if (preferences != null)
        {
            String loopName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            loopMode = Playlist.RepeatMode.valueOf(loopName);
        }
        if (loopMode == null)
        {
            if (playlist != null)
                loopMode = playlist.repeatMode;
            else if (audioService != null)
                loopMode = audioService.getRepeatMode();
            else
                loopMode = Playlist.RepeatMode.OFF;
        }
        return loopMode;
    }

    /**
     * Same lookup as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (preferences != null)
        {
            String playlistName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistName);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Runs on every pause and before a refresh. The first fully visible row is stored as
     * "listIndex", 0 when no row is fully visible, for updateAdapter to scroll back to; commit
     * writes synchronously. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list goes to the manager through setCurrentPlaylist before the SAVE request starts, so
     * the manager saves this object; the PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.action.SAVE", null, this, Audio612866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev822360.app1056216.PlaylistManager.extra.FILENAME", "Audio612866_playlist.json");
        Audio612866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds the same playlist, whatever its state, stopped and paused
     * included.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only the most recent failing uri is remembered: after uri a fails and then b fails,
     * lastBadHtml is b and a would be fetched again. A null uri counts as not new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; setAsSound is only ever called
     * with the three handled types, and any other throws.
     */
    private String getSoundTypeName(int which)
    {
        int resId;
        switch (which)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(resId);
    }

    /**
     * The write-settings check exists only from API 23 (M); on older versions the access is
     * treated as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Asks for write-settings access through the system screen. The result arrives in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, with what and item kept in the pending
     * fields.
     */
    private void requestWriteSettingsAndSet(int what, int item)
    {
        pendingPermissionCode = what;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev822360.app1056216"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingPermissionItem = -1;
                    break;
                default:
                    pendingPermissionCode = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Reports telephony unless the device's phone type is PHONE_TYPE_NONE; without it the ringtone
     * entry is hidden and a ringtone request is refused with a toast.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //noinspection SimplifiableIfStatement
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Both buttons share one listener, so callers tell OK from Cancel by the which argument; the
     * cancel listener covers the back key and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }



    /**
     * Hands the track at contextItem to SetRingtoneService as a ringtone, notification or alarm
     * sound, passing the item, the playlist folder and the type. The checks run in order: external
     * storage mounted, a playlist, a valid row, not a live stream, telephony for ringtones; the
     * first that fails shows its own toast instead.
     */
    private void setAsSound(final int contextItem, final int which)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null)
            {
                AudioItem playlistItem = null;
                if (currentPlaylist.isValidIndex(contextItem))
                    playlistItem = currentPlaylist.getItem(contextItem);
                if (playlistItem != null)
                {
                    if (playlistItem.trackType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() == false && which == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Run as a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item the request is stored in
     * progressWhenReady and replayed once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // The item's view is replaced by the refresh_progress layout; a null view restores the
            // plain icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also drops a pending request, so a spinner asked for before the menu existed will not appear
     * later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Exactly one of play and pause ends up visible. A request to show pause is honoured only
     * while the service holds this playlist: with another list playing, true still shows play.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        if (visible)
        {
            visible = isPlayingThisPlaylist();
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plays a row of this list. The list's current index moves first; then, if the adapter has an
     * item at that row and the service exists, the list is handed over and a play intent carrying
     * the index is started. startService keeps the service running beyond the binding. Without the
     * service only the index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing titleView makes updateControls take the title from the service, because its
            // title check treats a missing view as stale, and forces a fresh lookup.
            titleView = null;
            // An unbound service is bound with the same intent, and the connection callback
            // redraws the controls; a bound one is redrawn right away.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service; nothing happens when the
     * layout has no seek bar.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Without this playlist in the service everything resets to the no-track state and the
            // list is redrawn so no row shows as playing.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // With a track the seek range is its duration; the title is replaced only when no
            // title is known yet or it reads no_track, so text set by the receiver, such as an
            // error message, stays.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // A position or duration of -1 shows 0:00.
                int position = audioService.getPosition();
                String currentTime;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int trackDuration = audioService.getDuration();
                String totalTime;
                if (trackDuration != -1)
                {
                    totalTime = TimeFormatter.format(trackDuration);
                }
                else
                {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                // The first progress tick comes a second from now; progressUpdater reschedules
                // itself while the service plays.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each call. Only user drags act: they seek the service
            // while it holds this list and update the time label whenever the service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Update playing as they move, but only if playing
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills and shows track-info dialog 2 for item, with ShoutcastInfo details when given. The
     * fetch references are cleared first so a later cancel or onDestroy finds nothing to cancel;
     * the UI work is posted to the handler's thread, where progress dialog 3 is removed before
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Clear references
        pendingItem = null;
        infoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference; it is what onPrepareDialog
                    // passes for a uri that is not fetched again. A song title "S" gives the
                    // item's title, two line separators, then "S"; online != 0 reads as online.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
                        String currentStatus = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        shoutcastText = currentStatus + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // This path carries no tag data, so artist, album and year are cleared, and
                    // the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this list, the indicator and the
     * preferences file that getRepeatMode reads; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF, and any mode without its own case, shows the plain repeat icon in accentColor;
     * ONE_TRACK shows the repeat-one icon in primaryColor; ALL_TRACKS shows the plain icon in
     * primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            Drawable icon;
            int color;
            switch (repeatMode)
            {
            default:
            case OFF:
                color = accentColor;
                icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                break;
            case ONE_TRACK:
                color = primaryColor;
                icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                break;
            case ALL_TRACKS:
                color = primaryColor;
                icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            }
            image.setImageDrawable(icon);
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles this list every time. The service's list gets the mode either
     * way, and is reshuffled only when hasSameOrder reports it differs from this list or when this
     * screen has no list. The choice persists as "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!serviceList.hasSameOrder(playlist))
                        serviceList.shuffle();
                }
                else
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; any other mode restores the
     * shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Class names read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores, under the same keys: the pending fetch item (only when there
     * is one), the last failing uri, the track-info content and scroll offset, the menu flags and
     * the status text. The scroll offset is read from the live view only while dialog 2 is
     * showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        // Save track info display state
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    

    /**
     * Builds the controls and the list, restores saved state, then starts or waits for the
     * playlist. The RecyclerView and its layout manager are set up before any path that reaches
     * updateAdapter or the broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612866_activity_title);

        // The transport controls are inflated into the stub; NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control sends its clicks to onClick; a control missing from the layout is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set when a track-info fetch was in progress at save time; together with showingTrackInfo
        // it makes the load below use a max age of 0.
        boolean showingInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Restore activity state
        if (savedInstanceState != null)
        {
            // Track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A launch index to play; it waits until both a playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file, and any other list is built straight from the resource arrays and shown.
        if (!Audio612866_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612866_track_types, R.array.Audio612866_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                long maxAgeMillisecs = 0;
                // The one-day age is 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int
                // arithmetic well below its limit and widened to long.
                if (!(showingTrackInfo || showingInfo))
                {
                    // One day
                    maxAgeMillisecs = 1 * 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio612866/playlist_1056216_822360_612866";
                expander = expander.withResources(this, R.array.Audio612866_track_files, R.array.Audio612866_track_titles, R.array.Audio612866_track_descriptions, R.array.Audio612866_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the list. The expandable flags
            // are recomputed only on a fresh start, since a recreation restored them, and the
            // spinner resumes if an expansion is under way.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio612866_track_types, R.array.Audio612866_track_files);
            }
            if (Audio612866_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; when onToolbarSwatchReady runs it calls
        // applyTheme again with the swatch's text colour.
        applyTheme(-1);
    }

    /**
     * Loads the content ad again into the same layout when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The parameter shadows the field: -1 asks for the toolbar theme's text colour, any other
     * value is used as is, and this.primaryColor takes the result; with -1 and no toolbar theme
     * the previous colour stays. accentColor is the theme's secondary text colour relative to it,
     * or the same colour without a theme. Opaque white (0xFFFFFFFF) equals -1 as an int, so a
     * white colour takes the theme path.
     */
    @SuppressWarnings("deprecation")
    private void applyTheme(final int primaryColor)
    {
        if (primaryColor == -1)
        {
            // Get the text color of the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, previous, next and the three texts take primaryColor; both indicators start
        // in accentColor until their update methods retint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Binds the services, registers the receivers and redraws the controls on every start; onStop
     * undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent only when no bind is active or pending;
        // its connection callback fills audioService.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev822360.app1056216.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A failed cache bind leaves cacheBound false, so the next start tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // within this app arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev822360.app1056216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev822360.app1056216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev822360.app1056216.Audio612866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service yet this shows the no-track state until onServiceConnected redraws the
        // controls.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters the receivers, drops cached views
     * and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio612866_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (playlistCacheTask != null)
        {
            // cancel(true) may also interrupt the background thread; the row loop checks
            // isCancelled between rows.
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is released
        // too; the blinking starts again when onStart's bind connects to a paused service.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlink();
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // seekBar and titleView are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The row position and player state are saved on every pause, not only when the screen goes
     * away.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Tell the PlaylistManager to expand the list or reload the saved one
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            // PlaylistStatus.EXPANDED triggers a fresh expansion from the resource arrays and
            // SAVED a reload with the one-day max age; any other status leaves the list alone.
            PlaylistStatus playlistStatus = Audio612866_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (playlistStatus == PlaylistStatus.SAVED)
                {
                    long maxAgeMillisecs = 1 * 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAgeMillisecs);
                }
            }
        }
    }

    /**
     * An unfinished track-info fetch is cancelled with interruption, and the references are
     * dropped before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar with its icon when showShareMenu is set,
     * otherwise removed. The refresh item stays only while refreshNeeded is set, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuResId = R.menu.audio_list_options_menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuResId, menu);
        if (showShareMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
     * menu is prepared; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and a
     * repeat mode without its own case checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null)
        {
            SubMenu sm = m.getSubMenu();
            if (sm != null)
            {
                m = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null)
                    m.setChecked(true);
            }
        }
        m = menu.findItem(R.id.repeat_mode);
        if (m != null)
        {
            SubMenu sm = m.getSubMenu();
            if (sm != null)
            {
                int repeatId;
                switch (getRepeatMode())
                {
                default:
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;

                }
                m = sm.findItem(repeatId);
                if (m != null)
                    m.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatch of -1 means none: the controls keep their background, but the text colour is still
     * applied through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            // Remember this to make backgrounds look like it
            toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatch);
        }
        applyTheme(textColor);
    }

    /**
     * Items not marked handled go to the base class, whose false answer is passed on; everything
     * else returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        Playlist.RepeatMode loopMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (id)
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt so updateAdapter can restore
            // it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
        {
            String text = "";
            // While the service has any track, even one from another playlist, the share text is
            // its now-playing title plus, for a shareable item, its uri: title "Song" and uri "u"
            // give the listening_to text for "Song" followed by " u". Otherwise the current row of
            // this list is described, and an empty result falls back to the app's name.
            if (audioService != null && audioService.hasTrack())
            {
                String titleText = audioService.getNowPlayingText();
                if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, titleText);
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isShareable())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += playingItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }
            }
            if (text.length() == 0)
            {
                String shareLink = AppInfo.getAppName(this, themeColor);
                text = getString(R.string.listening_to, shareLink);
            }

            // A plain-text ACTION_SEND lets the user pick the receiving app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        // The shuffle entries report unhandled, so the base class also receives them.
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        // The repeat entries act only when a playlist exists; without one they fall through to the
        // base class.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                loopMode = Playlist.RepeatMode.OFF;
                setRepeatMode(loopMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                loopMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(loopMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                loopMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(loopMode, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Back from the system write-settings screen: if access is now granted the pending request
     * continues with the storage-permission step, otherwise it is dropped. Other request codes
     * only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1)
                    checkStoragePermissionAndSet(pendingPermissionCode, pendingPermissionItem);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the CONTEXT_ group passed by checkStoragePermissionAndSet, and the row
     * comes from pendingPermissionItem. A denial or an empty result does nothing; the pending
     * fields are cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int what, String[] permissions, int[] grantResults)
    {
        switch (what)
        {
        case CONTEXT_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(what, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
     * played.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group is its action and its item id the row, which onContextItemSelected reads
     * back. Nothing is added for a row outside the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        int contextTrack = position;
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(contextTrack))
        {
            AudioItem playlistItem = currentPlaylist.getItem(contextTrack);
            if (playlistItem != null)
            {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(CONTEXT_TRACK_INFO, contextTrack, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; cache and download suit only cacheable,
            // non-live rows; cancel download needs the cache service.
            if (showRingtoneOption && hasTelephony())
                menu.add(CONTEXT_RINGTONE, contextTrack, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(CONTEXT_NOTIFICATION, contextTrack, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(CONTEXT_ALARM, contextTrack, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(CONTEXT_SHARE, contextTrack, Menu.NONE, R.string.audio_context_menu_share);
            if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.trackType.isLive())
            {
                menu.add(CONTEXT_CACHE, contextTrack, Menu.NONE, R.string.audio_context_menu_cache);
                menu.add(CONTEXT_DOWNLOAD, contextTrack, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (playlistItem != null && audioCacheService != null)
                menu.add(CONTEXT_CANCEL_DOWNLOAD, contextTrack, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_PLAY, contextTrack, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop appear only on the row the service is currently playing from this
            // list; restart also appears on any row while both service references are set.
            boolean playingRow = audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(contextTrack);
            if (playingRow)
            {
                menu.add(CONTEXT_PLAY_PAUSE, contextTrack, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_PLAY_STOP, contextTrack, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (playingRow || (audioService != null && audioCacheService != null))
                menu.add(CONTEXT_SEEK_TO_PROGRESS, contextTrack, Menu.NONE, R.string.audio_context_menu_restart);
            if (playlistItem != null)
                menu.add(CONTEXT_DELETE_CACHE, contextTrack, Menu.NONE, R.string.audio_context_menu_delete_cache);
        }
    }

    /**
     * An item id of -1 is not one of this menu's rows and goes to the base class. Every group
     * handled here returns true, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextTrack = item.getItemId();
        Intent serviceIntent;
        if (contextTrack == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        // Sound requests first need write-settings access, then the storage permission; each step
        // may wait for the user and resumes from pendingPermissionCode and pendingPermissionItem.
        case CONTEXT_RINGTONE:
            if (showRingtoneOption)
            {
                if (canWriteSettings())
                    checkStoragePermissionAndSet(CONTEXT_RINGTONE, contextTrack);
                else
                    requestWriteSettingsAndSet(CONTEXT_RINGTONE, contextTrack);
            }
            return true;
        case CONTEXT_NOTIFICATION:
            if (showNotificationOption)
            {
                if (canWriteSettings())
                    checkStoragePermissionAndSet(CONTEXT_NOTIFICATION, contextTrack);
                else
                    requestWriteSettingsAndSet(CONTEXT_NOTIFICATION, contextTrack);
            }
            return true;
        case CONTEXT_ALARM:
            if (showAlarmOption)
            {
                if (canWriteSettings())
                    checkStoragePermissionAndSet(CONTEXT_ALARM, contextTrack);
                else
                    requestWriteSettingsAndSet(CONTEXT_ALARM, contextTrack);
            }
            return true;
        // Sharing a row uses describeItem, falling back to the app's name when it yields nothing;
        // a missing row or playlist shows a toast instead.
        case CONTEXT_SHARE:
            if (showShareOption)
            {
                String text;
                serviceIntent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(contextTrack);
                    if (shareItem != null)
                    {
                        text = describeItem(shareItem);
                        if (text.length() == 0)
                        {
                            String shareLink = AppInfo.getAppName(this, themeColor);
                            text = getString(R.string.listening_to, shareLink);
                        }
                        serviceIntent = new Intent(Intent.ACTION_SEND);
                        serviceIntent.setType("text/plain");
                        serviceIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (serviceIntent != null)
                {
                    startActivity(serviceIntent);
                }
            }
            return true;
        // Only records the item and shows progress dialog 3; onPrepareDialog starts the fetch.
        case CONTEXT_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem itemTrackInfo = playlist.getItem(contextTrack);
                if (itemTrackInfo != null)
                {
                    itemTrackInfo.trackType.isLive();
                    pendingItem = itemTrackInfo;
                    showDialog(3);
                }
            }
            return true;
        // Caches the row and plays it when the download ends: a PLAY intent for AudioService
        // carrying the row, playlist id, manager prefix, title and a pending reload of the saved
        // list is wrapped in a PendingIntent and passed to the download as its auto-play intent.
        case CONTEXT_CACHE:
            if (playlist != null)
            {
                AudioItem albumTrack = playlist.getItem(contextTrack);
                // Live streams are never downloaded
                if (albumTrack != null && albumTrack.isCacheable() && !albumTrack.trackType.isLive())
                {
                    // Each PendingIntent takes its request code from IdGenerator.next(); Android
                    // treats PendingIntents with equal intents and the same request code as one.
                    int requestCode = IdGenerator.next();
                    Playlist parentList = playlist;
                    String trackTitle = albumTrack.title;
                    serviceIntent = new Intent("com.mivorio.dev822360.app1056216.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", contextTrack);
                    serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);

                    if (parentList != null)
                        serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_ID", parentList.id);
                    serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_MANAGER_PREFIX", Audio612866_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.TITLE", trackTitle);
                    Intent loadIntent = Audio612866_PlaylistManager.createLoadIntent(this, "Audio612866_playlist.json");
                    serviceIntent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (autoPlayIntent != null)
                    {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with the same request as a DOWNLOAD
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(albumTrack.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", albumTrack.uri);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            return true;
        // Same as CONTEXT_CACHE, without auto-play.
        case CONTEXT_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem albumTrack = playlist.getItem(contextTrack);
                // Live streams are never downloaded
                if (albumTrack != null && albumTrack.isCacheable() && !albumTrack.trackType.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(albumTrack.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", albumTrack.uri);
                        intent.putExtra("com.mivorio.dev822360.app1056216.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            return true;
        case CONTEXT_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem albumTrack = playlist.getItem(contextTrack);
                if (albumTrack != null)
                {
                    audioCacheService.cancelDownload(albumTrack.uri);
                    return true;
                }
            }
            return true;
        // Both the play and now-playing groups play the row.
        case CONTEXT_PLAY:
        case CONTEXT_NOW_PLAYING:
            playTrack(contextTrack);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only on the row the service is currently playing from this list, and
        // both clear the resume position first.
        case CONTEXT_PLAY_PAUSE:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextTrack))
            {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            return true;
        case CONTEXT_PLAY_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextTrack))
            {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            return true;
        // Restart: the playing row seeks to 0 and its saved progress is reset; any other row only
        // has its saved progress reset, which needs the cache service. The list is redrawn when
        // anything changed.
        case CONTEXT_SEEK_TO_PROGRESS:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextTrack))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(contextTrack), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(contextTrack), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        // Deletes the cached file directly through the bound cache service, or by starting that
        // service with a DELETE intent.
        case CONTEXT_DELETE_CACHE:
            if (playlist != null)
            {
                AudioItem albumTrack = playlist.getItem(contextTrack);
                if (albumTrack != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(albumTrack.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev822360.app1056216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev822360.app1056216.extra.FROM_URI", albumTrack.uri);
                    startService(intent);
                    return true;
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates the managed dialogs: 2 shows track info, 3 is the indeterminate progress shown while
     * it is fetched. showDialog creates each once and calls onPrepareDialog on every showing;
     * removeDialog makes the next showDialog create it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item; with no
                // task running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; showing dialog 3 starts the fetch whose result
     * removes it and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                TextView titleText;

                View artistHeading;
                View artistLine;
                TextView artistText;

                View albumHeading;
                View albumLine;
                TextView albumText;

                View yearHeading;
                View yearLine;
                TextView yearText;

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;

                View descriptionHeading;
                View descriptionLine;
                TextView descriptionText;

                // Filled only while showingTrackInfo is set. Each optional section, its heading,
                // rule and text, is shown when its field is non-empty and hidden otherwise; a
                // missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                /* TITLE */
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    /* ARTIST */
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    /* ALBUM */
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    /* YEAR */
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    /* SHOUTCAST */
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    /* DESCRIPTION */
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll down to correct pos
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after layout; only the description
                            // section restores the saved offset.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // A live stream's page is fetched for ShoutcastInfo unless its uri is the last one
                // that failed; after a failure the uri is recorded and plain info is shown. Any
                // other track has its tags read, from the asset file or by HttpMetadataTask.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            HtmlFetchTask httpTask = new HtmlFetchTask(new HtmlFetchTask.DocumentListener()
                            {
                                @Override
                                public void onDocumentParsed(ShoutcastInfo shoutcastInfo)
                                {
                                    showTrackInfo(item, shoutcastInfo);
                                }

                                @Override
                                public void onError(String uri, int code)
                                {
                                    // Do not query this address again
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, null);
                                }
                            });
                            infoTask = httpTask;
                            httpTask.execute(item.uri);
                        }
                        else
                        {
                            // A uri that failed last time skips the fetch and passes
                            // ShoutcastInfo.empty(), so no station details are shown.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    MetadataTask.Listener metadataListener = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(AudioItem metadata)
                        {
                            // A null metadata result leaves every tag null, and the title then
                            // falls back to the item's own title.
                            String title = metadata != null ? metadata.title : null, album = metadata != null ? metadata.album : null, artist = metadata != null ? metadata.artist : null, year = metadata != null ? metadata.year : null;
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        infoTask = assetTask;
                        try
                        {
                            // Assets can have playlist folder prepended
                            String trackPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "a" and uri "t.mp3"
                            // open "a/t.mp3".
                            if (folder != null && !"".equals(folder))
                                trackPath = folder + "/" + trackPath;
                            assetTask.execute(getAssets().openFd(trackPath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // Disable task and just show the track info with nothing else
                            infoTask = null;
                            pendingItem = null;
                            // If the asset cannot be opened the dialog still opens with the item's
                            // basic details.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Tracks that are neither live nor assets have their tags read from the uri.
                    HttpMetadataTask fileTask = new HttpMetadataTask(metadataListener);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                }
                else
                {
                    // With no pending item the progress dialog is removed; posting defers that
                    // until onPrepareDialog has returned.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Handles the transport buttons and the two mode indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this list to the service and plays its current row, or row 0 when
                // there is no list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev822360.app1056216.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev822360.app1056216.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service while it holds this list; otherwise only this
            // list's current row moves and the list is redrawn, without playing anything.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

}
