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
import android.media.AudioManager;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: its tracks are expanded from its track arrays and saved through its
 * PlaylistManager on the first run, and loaded from the saved file after that. A tapped row plays
 * through AudioService with the music controls; the current time blinks while paused. The track
 * info entry of the context menu runs the shared lookups with the helper files
 * Audio612886TrackInfoDocumentListener, ...ExpansionCallback, ...FallbackRunnable and
 * Audio612886UnableToGetInfoRunnable as their listeners: dialog 3 while it runs, then dialog 2
 * with the info, or the failure toast.
 */
public class Audio612886 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private final static String PLAYLIST_FILE = "Audio612886_playlist.json";
    private final static int CONTEXT_TRACK_INFO = 6;

    // Track info shown by dialog 2, filled by the helper files and by showTrackInfo
    String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
    boolean showingTrackInfo;
    /** The last live stream whose server has no status page; it is not asked again. */
    String lastUrl;
    private AudioItem pendingItem;
    private MetadataTask infoTask;
    private View trackInfoView;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    private Playlist playlist;
    private RecyclerView recyclerView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                // The service's copy of this playlist knows the track it plays
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    updateAdapter();
                }
            }
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Toggles the current time on and off while paused
    private final BlinkRunner blinkRunner = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
                currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    // Moves the seek bar and the current time on every second while playing
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            showProgressIndicator();
            if (audioService != null && audioService.isPlaying())
                handler.postDelayed(progressUpdater, 1000);
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Another screen's player state never changes these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if (AudioService.STATE_CHANGED.equals(action))
            {
                updateControls();
                // The current track's mark follows the player
                refreshList();
            }
            else if (AudioService.POSITION_CHANGED.equals(action))
            {
                int seekPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                if (seekBar != null)
                    seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else if (AudioService.NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlayingText = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(nowPlayingText == null || nowPlayingText.length() == 0 ? getString(R.string.no_track) : nowPlayingText);
            }
            else if (AudioService.ERROR.equals(action))
            {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Audio612886_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved playlist: it is built again from the track arrays
                expandPlaylist();
            }
            else
            {
                // Loaded or expanded. The manager has already handed the new copy to the service
                // when the service plays this playlist.
                Playlist newList = Audio612886_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    updateAdapter();
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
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
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /** Stops the blinking of the current time and leaves it shown. */
    void stopBlinking()
    {
        blinkRunner.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Redraws the rows, so the current track's mark is up to date. */
    void refreshList()
    {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** Shows where the track is: the seek bar and the current time at the player's position, 0:00 without a track. */
    void showProgressIndicator()
    {
        int position = isPlayingThisPlaylist() ? Math.max(audioService.getPosition(), 0) : 0;
        if (seekBar != null)
            seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
    }

    /** The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no saved file. */
    private void loadPlaylist()
    {
        startService(Audio612886_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * An empty playlist becomes the manager's current one, which it fills from the track arrays,
     * saves and sends back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Audio612886_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent intent = new Intent(Audio612886_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio612886_PlaylistManager.class);
        intent.putExtra(Audio612886_PlaylistManager.Extras.FILES_RES_ID, R.array.Audio612886_track_files);
        intent.putExtra(Audio612886_PlaylistManager.Extras.TITLES_RES_ID, R.array.Audio612886_track_titles);
        intent.putExtra(Audio612886_PlaylistManager.Extras.DESCRIPTIONS_RES_ID, R.array.Audio612886_track_descriptions);
        intent.putExtra(Audio612886_PlaylistManager.Extras.TRACK_TYPES_RES_ID, R.array.Audio612886_track_types);
        intent.putExtra(Audio612886_PlaylistManager.Extras.FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio612886_PlaylistManager.Extras.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** The manager saves its current playlist, so this one is made current first. */
    private void savePlaylist()
    {
        Intent intent = new Intent(Audio612886_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio612886_PlaylistManager.class);
        intent.putExtra(Audio612886_PlaylistManager.Extras.FILENAME, PLAYLIST_FILE);
        Audio612886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.PlaylistExpander newExpander()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio612886/playlist_1056216_822360_612886";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return expander;
    }

    private void updateAdapter()
    {
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612886));
        else
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Pause is shown while the track plays or gets ready, play otherwise. */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** The service plays this playlist from the track at index. */
    private void playTrack(int index)
    {
        if (playlist == null || audioService == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        startService(serviceIntent);
    }

    /** Title, times, seek bar and buttons as the service stands for this playlist; a paused track's time blinks. */
    private void updateControls()
    {
        boolean thisPlaylist = isPlayingThisPlaylist();
        boolean hasTrack = thisPlaylist && audioService.hasTrack();
        int duration = hasTrack ? audioService.getDuration() : -1;
        seekBar.setEnabled(hasTrack);
        seekBar.setMax(Math.max(duration, 0));
        setTotalTime(TimeFormatter.format(Math.max(duration, 0)));
        setTrackTitle(thisPlaylist && !audioService.isStopped() ? audioService.getNowPlayingText() : getString(R.string.no_track));
        showProgressIndicator();
        updatePlayPauseButtons(thisPlaylist && !audioService.isStopped() && !audioService.isPaused());
        if (hasTrack && audioService.isPaused())
            blinkRunner.start();
        else
            stopBlinking();
        handler.removeCallbacks(progressUpdater);
        if (hasTrack && audioService.isPlaying())
            handler.postDelayed(progressUpdater, 1000);
    }

    /** Dialog 2 with a live stream's status, or the failure toast when the lookup got none. */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        if (shoutcastInfo == null)
        {
            new Audio612886UnableToGetInfoRunnable(this).run();
            return;
        }
        removeDialog(3);
        String separator = System.getProperty("line.separator");
        infoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
        // Any non-zero status counts as online.
        infoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                + separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                + separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                + separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
        showingTrackInfo = true;
        showDialog(2);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612886_activity_title);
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
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612886_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        for (View button : new View[] { playButton, pauseButton, findViewById(R.id.prev), findViewById(R.id.next) })
            button.setOnClickListener(this);
        // This screen has no shuffle or repeat
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                if (fromUser && isPlayingThisPlaylist())
                    audioService.seekTo(progress);
            }

            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            public void onStopTrackingTouch(SeekBar bar)
            {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio612886_track_types, R.array.Audio612886_track_files);
        // While the manager is still loading or expanding, its answer arrives through
        // PlaylistManagerReceiver, which onStart registers.
        if (!Audio612886_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (playlistExpandable)
                loadPlaylist();
            else
            {
                // Bundled tracks only: the playlist is built here, with no manager round trip
                playlist = newExpander().withResources(this, R.array.Audio612886_track_files, R.array.Audio612886_track_titles, R.array.Audio612886_track_descriptions, R.array.Audio612886_track_types).build();
                updateAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
            filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.POSITION_CHANGED);
            filter.addAction(AudioService.ERROR);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(Audio612886_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio612886_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio612886_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateControls();
    }

    /** The playlist is saved with its current track, unless the manager is saving or expanding it already. */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && playlist != null && !Audio612886_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        handler.removeCallbacks(progressUpdater);
        stopBlinking();
    }

    /** A running lookup is cancelled, so its listener shows no dialog on a screen that is gone. */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position)
    {
        playTrack(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getGroupId() != CONTEXT_TRACK_INFO || playlist == null)
            return super.onContextItemSelected(item);
        pendingItem = playlist.getItem(item.getItemId());
        if (pendingItem != null)
            showDialog(3);
        return true;
    }

    /** Dialog 2 shows the track info; dialog 3 is the progress dialog while the lookup runs, and cancelling it stops the lookup. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(closed).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                        }
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 fills its sections and hides the empty ones. Dialog 3 starts the lookup of the
     * chosen track: the status page of a live stream, else the tags of the bundled or http file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null)
        {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        }
        else if (id == 3 && pendingItem != null)
        {
            final AudioItem item = pendingItem;
            pendingItem = null;
            // A result that cannot wait for a lookup is posted, so dialog 3 is shown before it goes
            if (item.trackType.isLive())
            {
                if (item.uri.equals(lastUrl))
                    handler.post(new Audio612886TrackInfoFallbackRunnable(this, item));
                else
                {
                    HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio612886TrackInfoDocumentListener(this, item));
                    infoTask = htmlTask;
                    htmlTask.execute(item.uri);
                }
            }
            else if (item.isAsset())
            {
                // Assets can have the playlist folder prepended
                String trackPath = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                try
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio612886TrackInfoExpansionCallback(this, item));
                    assetTask.execute(getAssets().openFd(trackPath));
                    infoTask = assetTask;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    handler.post(new Audio612886TrackInfoFallbackRunnable(this, item));
                }
            }
            else
            {
                HttpMetadataTask fileTask = new HttpMetadataTask(new Audio612886TrackInfoExpansionCallback(this, item));
                infoTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text)
    {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Play starts the playlist's current track (the first when none); prev and next go to the service while it plays this playlist. */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.play)
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        else if (audioService == null)
            return;
        else if (id == R.id.pause)
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        else if (isPlayingThisPlaylist())
            startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
    }
}
