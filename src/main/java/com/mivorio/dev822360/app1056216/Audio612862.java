/*
 * Binds to AudioService from onStart to onStop, but hears the playlist manager's broadcasts from
 * onCreate to onDestroy, so a playlist can arrive while the screen is stopped. Both receivers lead
 * into showPlaylist and updateControls, which read the shared fields playlist and audioService.
 * Every control, the progress loop and the blink act only while isPlayingThisPlaylist holds. The
 * context menu keeps its latest lookup in infoTask so it can be cancelled, with dialog 3 shown
 * meanwhile. showTrackInfo writes a live stream's status into the trackInfo fields, which
 * updateTrackInfoViews copies into the view of dialog 2.
 */
package com.mivorio.dev822360.app1056216;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: its tracks, expanded from its track arrays and saved by its PlaylistManager, then loaded from
 * the saved file; a tapped row plays through AudioService, with the music controls below the list; the context
 * menu's track info runs the shared lookups with this screen's helper files as their listeners.
 */
public class Audio612862 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Menu group id of the track-info item; onContextItemSelected passes an item of any other
     * group to the superclass.
     */
    private final static int CONTEXT_TRACK_INFO = 6;
    /**
     * One file name serves both the load in onCreate and the save after expanding, so the list
     * saved after expanding is the one the next load asks for.
     */
    private final static String PLAYLIST_FILE = "Audio612862_playlist.json";

    /**
     * Package-private, so other classes of this package can set them; updateTrackInfoViews copies
     * them into dialog 2 each time it runs.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when dialog 2 is shown with fresh info until that dialog is dismissed.
     */
    boolean showingTrackInfo;
    /** The live stream whose server has no status page; it is not asked again. */
    volatile String lastFailedHtml;

    /**
     * Created with dialog 2 in onCreateDialog and null before that, which is why
     * updateTrackInfoViews and refreshTrackInfoDialog check it.
     */
    private View trackInfoView;
    /**
     * The latest lookup started from the context menu, kept so the progress dialog's cancel and
     * onDestroy can stop it; it is set back to null when a lookup ends or is cancelled.
     */
    private MetadataTask<?, ?> infoTask;
    /**
     * Created with the activity on the main thread, so the progress loop and the posted track-info
     * runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * The result of bindService, so that onStop only unbinds a connection that was actually made.
     */
    private boolean serviceBound;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the running service; if it yields null, the check
            // below is skipped and updateControls shows no track.
            audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            // The service's copy of this playlist knows the track it plays.
            if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                showPlaylist(audioService.getPlaylist());
            // Runs even when the service plays another screen's playlist, in which case the
            // controls show no track.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioService = null;
        }
    };

    private BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Nothing saved yet: the list is built from the track arrays, and saved.
            if ((Audio612862_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
                expandPlaylist();
            else if (Audio612862_PlaylistManager.getCurrentPlaylist() != null)
                showPlaylist(Audio612862_PlaylistManager.getCurrentPlaylist());
        }
    };

    private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Another screen's player state never changes these controls.
            if (!isPlayingThisPlaylist())
                return;
            // The controls are refreshed first so that, on ERROR, the message written next is not
            // overwritten by the title that updateControls sets.
            updateControls();
            if (AudioService.ERROR.equals(intent.getAction()))
                ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            // Every row is redrawn, since the track being played may have changed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    // Toggles the current time on and off while paused
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // Switches between VISIBLE and INVISIBLE, not GONE, so the view keeps its space and
            // the layout does not shift on each tick.
            currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    // Moves the seek bar and the current time on while a track plays
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // updateControls posts this runnable again after 1000 ms while a track plays, so the
            // loop runs about once a second and ends by itself when playback stops.
            updateControls();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612862_activity_title);

        // The music controls come from a ViewStub, so their views exist only after inflate();
        // every findViewById for them must come after it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
            findViewById(id).setOnClickListener(this);
        // This screen has no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // fromUser is false for the setProgress calls in updateControls, so only the
                // user's drag seeks, and only while the service plays this playlist.
                if (fromUser && isPlayingThisPlaylist())
                    audioService.seekTo(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio612862));

        String prefix = Audio612862_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the manager's reply cannot arrive unheard; it
        // stays registered until onDestroy.
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        startService(Audio612862_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The service's broadcasts are heard only between onStart and onStop, the same span as the
        // binding.
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addAction(AudioService.POSITION_CHANGED);
        filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.TRACK_CHANGED);
        filter.addAction(AudioService.ERROR);
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
        // BIND_AUTO_CREATE creates the service if needed; audioService stays null until
        // onServiceConnected, so the updateControls call below shows no track.
        serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        // Clearing audioService below makes isPlayingThisPlaylist false, so no control acts on a
        // service this screen no longer holds.
        if (serviceBound)
            unbindService(audioServiceConnection);
        serviceBound = false;
        audioService = null;
        // Both loops are stopped here; otherwise they would keep running on the main thread while
        // the screen is hidden.
        handler.removeCallbacks(progressUpdater);
        blinkRunner.stop();
    }

    /**
     * The lookup is cancelled so its listener cannot show dialogs on a destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
            infoTask.cancel(true);
        // Unregistered here, not in onStop, because it was registered in onCreate.
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    /**
     * An empty playlist of this screen becomes the manager's current one; the manager fills it from the four track
     * arrays and saves it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(Audio612862_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio612862_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio612862/playlist_1056216_822360_612862";
        // The current playlist is set before the intent is sent, so it is already in place when
        // the manager handles EXPAND.
        Audio612862_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio612862_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio612862_track_files);
        intent.putExtra(Audio612862_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio612862_track_titles);
        intent.putExtra(Audio612862_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio612862_track_descriptions);
        intent.putExtra(Audio612862_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio612862_track_types);
        intent.putExtra(Audio612862_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The list is saved under PLAYLIST_FILE, the same name that onCreate loads.
        intent.putExtra(Audio612862_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist)
    {
        // The adapter gets the same object, so the rows and the controls share one current
        // playlist.
        playlist = newPlaylist;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        updateControls();
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compared with isSamePlaylist rather than by reference, because the service may hold its
        // own copy of the playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Hands this playlist to the service and plays the track (-1: the current one, else the first). */
    private void playTrack(int index)
    {
        // Without both a playlist and a service the tap is dropped, not queued.
        if (playlist == null || audioService == null)
            return;
        // The service gets this playlist before the play intent is sent, so the intent's track
        // index refers to it.
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    /**
     * The controls show the service's state while it plays this playlist: its title, position and length, pause
     * while it plays, play otherwise, and a blinking current time while paused.
     */
    private void updateControls()
    {
        // Every service read below is guarded by ours, so none runs while the service is unbound
        // or plays another playlist.
        boolean ours = isPlayingThisPlaylist();
        boolean hasTrack = ours && audioService.hasTrack();
        String title = ours ? audioService.getNowPlayingText() : "";
        ((TextView) findViewById(R.id.track_title)).setText(title.length() > 0 ? title : getString(R.string.no_track));
        seekBar.setEnabled(hasTrack);
        // A negative duration is clamped, so a duration of -1 gives a max of 0 and a total time of
        // TimeFormatter.format(0).
        seekBar.setMax(hasTrack ? Math.max(audioService.getDuration(), 0) : 0);
        seekBar.setProgress(hasTrack ? audioService.getPosition() : 0);
        currentTimeView.setText(TimeFormatter.format(hasTrack ? audioService.getPosition() : 0));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(hasTrack ? Math.max(audioService.getDuration(), 0) : 0));
        // Preparing counts as running, so pause is shown while the service prepares a track.
        boolean running = ours && (audioService.isPlaying() || audioService.getState() == AudioService.State.Preparing);
        findViewById(R.id.play).setVisibility(running ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(running ? View.VISIBLE : View.GONE);
        // Any pending update is removed first; since the only post is just below, at most one
        // progress update is queued at a time.
        handler.removeCallbacks(progressUpdater);
        if (ours && audioService.isPlaying())
            handler.postDelayed(progressUpdater, 1000);
        // Blinking runs only while paused; any other state stops it and leaves the time visible.
        if (ours && audioService.isPaused())
            blinkRunner.start();
        else
            stopBlinking();
    }

    private void stopBlinking()
    {
        blinkRunner.stop();
        // Stopping may leave the view in its invisible phase, so it is made visible again.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.play)
            playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
        else if (id == R.id.pause && isPlayingThisPlaylist())
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        else if (id == R.id.prev && isPlayingThisPlaylist())
            startService(new Intent(audioService.getPreviousAction(), null, this, AudioService.class));
        else if (id == R.id.next && isPlayingThisPlaylist())
            startService(new Intent(audioService.getNextAction(), null, this, AudioService.class));
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position is ignored.
        if (position >= 0)
            playTrack(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The row position is stored as the item id, so onContextItemSelected can find the
            // track again.
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != CONTEXT_TRACK_INFO || item == null)
            return super.onContextItemSelected(menuItem);
        // The progress dialog is shown before the lookup starts, so it is up before any result can
        // arrive.
        showDialog(3);
        if (item.trackType.isLive())
        {
            // For a stream whose status page failed before, the fetch is skipped and
            // ShowTrackInfoRunnable is posted instead.
            if (item.uri.equals(lastFailedHtml))
            {
                handler.post(new ShowTrackInfoRunnable(this, item));
                return true;
            }
            HtmlFetchTask task = new HtmlFetchTask(new TrackInfoDocumentListener(this, item));
            // Stored before execute, so the progress dialog's cancel can reach the task at once.
            infoTask = task;
            task.execute(item.uri);
        }
        else if (item.isAsset())
        {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoExpansionCallback(this, item));
            try
            {
                // Assets can have playlist folder prepended
                String folder = playlist.folder;
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                // Set only once openFd has succeeded; on IOException no task is stored and
                // ShowTrackInfoRunnable is posted.
                infoTask = task;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                handler.post(new ShowTrackInfoRunnable(this, item));
            }
        }
        else
        {
            // An item that is neither live nor an asset is handed to HttpMetadataTask by its uri.
            HttpMetadataTask task = new HttpMetadataTask(new TrackInfoExpansionCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
        return true;
    }

    /**
     * A live stream's status fills the track info, one line per figure; no status is the failure toast.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info == null)
        {
            // Cleared here because this branch returns before clearTrackInfo is reached.
            infoTask = null;
            handler.post(new UnableToGetInfoRunnable(this));
            return;
        }
        removeDialog(3);
        clearTrackInfo();
        // With item title "Radio" and song title "Song", the title reads "Radio", a blank line,
        // then "Song"; with no song title it is just "Radio".
        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + "\n\n" + info.getSongTitle() : item.title;
        // Artist, album and year are blanked so that no previous track's values stay in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // online is a number, so any non-zero value reads as online; each of the five figures
        // takes its own line.
        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoDescription = item.description;
        // The fields are pushed into the view before showDialog, because a dialog 2 created
        // earlier is reused and onCreateDialog does not run for it again.
        updateTrackInfoViews();
        showingTrackInfo = true;
        // A reused dialog would keep its old scroll position, so it is scrolled back to the top.
        refreshTrackInfoDialog();
        showDialog(2);
    }

    /** The lookup is over: it is forgotten, and the current time stops blinking while the info shows. */
    void clearTrackInfo()
    {
        infoTask = null;
        stopBlinking();
    }

    /** The info dialog's fields show the track info; an empty field is hidden with its heading. */
    void updateTrackInfoViews()
    {
        // There is no view before dialog 2 is first created; onCreateDialog calls this again once
        // it has inflated one.
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showTrackInfoField(int headingId, int lineId, int textId, String text)
    {
        // Null counts as empty, so a null field hides its heading, its line view and its text
        // together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(textId)).setText(text);
        trackInfoView.findViewById(textId).setVisibility(visibility);
    }

    /** The info dialog shows a new track's info from its top. */
    void refreshTrackInfoDialog()
    {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 waits for a lookup; cancelling it stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Inflated without a parent, since the AlertDialog takes it as its content through
            // setView.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            updateTrackInfoViews();
            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Any dismissal, by OK or by back, clears the flag.
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling by back or by a tap outside the dialog stops the lookup,
                    // interrupting it if it is running, and forgets it.
                    if (infoTask != null)
                        infoTask.cancel(true);
                    infoTask = null;
                    // Removed rather than only dismissed, so the next showDialog(3) builds a new
                    // dialog.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed string rather than a resource, so the type is the same in every language.
        return "Audio";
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
    public String[] getParentClassNamesArray()
    {
        // The parent screens are named by a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return new MivorioActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }
}
