/*
 * Runs one playlist screen. onCreate registers PlaylistManagerReceiver before it asks the manager
 * to load. That receiver expands the playlist when none is saved, and shows it once it is loaded
 * or expanded. onStart binds AudioService and registers for its broadcasts, which redraw the
 * controls only while the service holds a playlist that matches this one; onStop undoes both. A
 * track-info pick stores pendingItem and shows dialog 3, whose preparation starts the lookup kept
 * in infoTask. The result ends in showTrackInfo or a helper runnable, and preparing dialog 2
 * copies the info fields into its sections.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
 * A playlist screen: its playlist comes through Audio612887_PlaylistManager (the saved file, or
 * expanded from the screen's track arrays and saved), a tapped row plays through AudioService, and
 * the context menu's track info runs the shared lookups with this screen's helper files
 * (AudioItemCallback, TrackInfoLoadedCallback, Audio612887ShowTrackInfoRunnable,
 * TrackInfoErrorRunnable) as their listeners.
 */
public class Audio612887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /** Context menu group of the track-info entry; the item id carries the track position. */
    private final static int CONTEXT_TRACK_INFO = 6;
    private final static String PLAYLIST_FILE = "Audio612887_playlist.json";
    /**
     * Prefix of the extra keys that expandPlaylist puts on the EXPAND intent; each key is this
     * prefix plus a name such as FILES_RES_ID.
     */
    private final static String EXTRA = "com.mivorio.dev822360.app1056216.PlaylistManager.extra.";

    /** The track info that dialog 2 shows; the helper files fill it. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
    /**
     * Set true when showTrackInfo has filled the info fields, and set back to false by dialog 2's
     * OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The live stream whose server has no status page (set by AudioItemCallback): it is not asked
     * again, its info shows without the stream's figures.
     */
    volatile String lastUrl;
    /**
     * The track picked in the context menu. It is held from onContextItemSelected until
     * onPrepareDialog(3) hands it to startTrackInfo and clears it.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it;
     * showTrackInfo and that cancel clear it.
     */
    private MetadataTask<?, ?> infoTask;
    private View trackInfoView;

    /**
     * Bound to the thread that creates the activity; it runs the progress ticks and the posted
     * track-info runnables there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Set when bindService is called, so onStart binds only once per start and onStop unbinds only
     * what it bound.
     */
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Whether the blinking time is shown now; stopBlinking resets it to true, so the next blink
     * starts by hiding the time.
     */
    private boolean blinkVisible = true;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            // A service with no playlist is given this screen's
            if (audioService != null && audioService.getPlaylist() == null && playlist != null)
                audioService.setPlaylist(playlist);
            // Called even when audioService is null, in which case the controls drop to no track.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With audioService null, isPlayingThisPlaylist is false, so broadcasts and controls
            // treat the screen as not playing until the next bind.
            audioService = null;
        }
    };

    // Toggles the current time on and off while paused
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            blinkVisible = !blinkVisible;
            // Only updateControls starts the runner, and every path to it comes after onCreate has
            // found this view.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        }
    });

    // Moves the seek bar and the current time on every second while this playlist plays
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            showProgressIndicator();
            // The chain ends by itself once the track stops playing or another playlist takes the
            // service; updateControls starts it again.
            if (isPlayingThisPlaylist() && audioService.isPlaying())
                handler.postDelayed(this, 1000);
        }
    };

    private class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Another screen's player changes nothing here
            if (!isPlayingThisPlaylist())
                return;
            // An error sets the title to the service's message; any other action (state, position
            // or now-playing text) redraws all controls and rows.
            if (AudioService.ERROR.equals(intent.getAction()))
            {
                titleView.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
            else
            {
                updateControls();
                refreshList();
            }
        }
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Each of the three actions is this prefix plus its name, the same strings the filter
            // built in onCreate listens for.
            String broadcast = Audio612887_PlaylistManager.getActionPrefix() + "broadcast.";
            // No saved playlist: it is built again from the track arrays, and saved
            if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action))
                expandPlaylist();
            else if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action))
                showPlaylist(Audio612887_PlaylistManager.getCurrentPlaylist());
        }
    }

    /**
     * An empty playlist with this screen's id becomes the manager's current one, which the manager
     * fills from the four track arrays and then saves.
     */
    private void expandPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio612887/playlist_1056216_822360_612887";
        // The manager fills the playlist it holds as current, so that playlist is set before the
        // EXPAND request is sent.
        Audio612887_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio612887_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio612887_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio612887_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio612887_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio612887_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio612887_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving after expanding writes PLAYLIST_FILE, so a later load finds the file and answers
        // PLAYLIST_LOADED instead of NOT_LOADED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist newList)
    {
        // A null playlist from the manager is ignored and the current one is kept.
        if (newList == null)
            return;
        playlist = newList;
        // The adapter is created on the first playlist only; after that the existing adapter is
        // handed the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612887));
        else
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        // The new copy is matched against the service's playlist again, so the controls follow it.
        updateControls();
    }

    private boolean isPlayingThisPlaylist()
    {
        // Matching uses isSamePlaylist, not reference equality. The result is false while the
        // service is unbound or before any playlist has arrived.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int index)
    {
        // Does nothing until both a playlist and the bound service exist.
        if (playlist == null || audioService == null)
            return;
        // The index is stored in the playlist before it goes to the service, and the play intent
        // names the same index again.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        startService(intent);
    }

    /**
     * The controls show the service's track when it plays this playlist, else no track. The time
     * blinks while the track is paused.
     */
    private void updateControls()
    {
        // ours needs the service to play this playlist and not be stopped. A stopped service
        // counts as no track: the seek bar is disabled and both times are formatted from 0.
        boolean ours = isPlayingThisPlaylist() && !audioService.isStopped();
        boolean playing = ours && !audioService.isPaused();
        // -1 marks no duration. Math.max turns it, and any negative duration from the service,
        // into 0 for both the bar's maximum and the total time.
        int duration = ours ? audioService.getDuration() : -1;
        seekBar.setEnabled(ours);
        seekBar.setMax(Math.max(duration, 0));
        totalTimeView.setText(TimeFormatter.format(Math.max(duration, 0)));
        titleView.setText(ours ? audioService.getNowPlayingText() : getString(R.string.no_track));
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        // Removing first keeps a single one-second chain, so repeated calls here never double the
        // ticks.
        handler.removeCallbacks(progressUpdater);
        // Running it now draws the position at once; it schedules the next tick only while this
        // playlist plays.
        progressUpdater.run();
        // The time blinks only while this playlist's track is paused; every other case shows the
        // time steadily.
        if (ours && audioService.isPaused())
            blinkRunner.start();
        else
            stopBlinking();
    }

    void stopBlinking()
    {
        blinkRunner.stop();
        blinkVisible = true;
        // Leaves the time shown even if the blink stopped while it was hidden.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /** The seek bar and the current time at the position of this playlist's track. */
    void showProgressIndicator()
    {
        // A negative position from the service shows as 0. When this playlist is not playing, the
        // bar sits at 0.
        int position = isPlayingThisPlaylist() ? Math.max(audioService.getPosition(), 0) : 0;
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormatter.format(position));
    }

    /** Redraws the rows, so the current track's mark follows the player. */
    void refreshList()
    {
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The status page of a live stream has come (AudioItemCallback): dialog 3 gives way to dialog
     * 2 with the stream's figures. A failed lookup (null) gives the failure toast instead.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared first because the lookup is over, so cancelling dialog 3 no longer reaches it.
        infoTask = null;
        if (info == null)
        {
            // Posted through handler, so the toast runs on the handler's thread whatever thread
            // the listener called from.
            handler.post(new TrackInfoErrorRunnable(this));
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                stopBlinking();
                String separator = System.getProperty("line.separator");
                // Example: the item title "Radio" with the song "Song" gives "Radio", two line
                // separators, then "Song". An empty song title leaves just "Radio".
                infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                // Five lines: online or offline (any non-zero online value counts as online), then
                // listeners, peak, maximum and bitrate, each from a formatted string resource.
                infoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, info.bitrate);
                infoDescription = item.description;
                refreshList();
                showingTrackInfo = true;
                showProgressIndicator();
                // showDialog calls onPrepareDialog on every show, and that copies the info fields
                // into the view, so they must be filled before this call.
                showDialog(2);
            }
        });
    }

    /**
     * Dialog 3 starts the lookup of pendingItem: the status page of a live stream, else the tags
     * of the bundled clip or of the file. A stream known to have no status page, or a clip that
     * cannot be opened, shows its title and description only.
     */
    private void startTrackInfo(AudioItem item)
    {
        // No item, when nothing new was picked, ends in the failure toast.
        if (item == null)
        {
            handler.post(new TrackInfoErrorRunnable(this));
        }
        else if (item.trackType.isLive())
        {
            // A stream stored in lastUrl skips the fetch; while lastUrl is null this never
            // matches.
            if (item.uri.equals(lastUrl))
            {
                handler.post(new Audio612887ShowTrackInfoRunnable(this, item));
                return;
            }
            // The task is stored in infoTask before execute, so a cancel of dialog 3 can reach it.
            HtmlFetchTask task = new HtmlFetchTask(new AudioItemCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
        else if (item.isAsset())
        {
            try
            {
                // Example: folder "clips" and uri "a.mp3" open "clips/a.mp3"; a null or empty
                // folder opens "a.mp3" as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadedCallback(this, item));
                task.execute(getAssets().openFd(path));
                // Stored only after openFd has succeeded, so a failing open leaves infoTask
                // unchanged.
                infoTask = task;
            }
            catch (IOException e)
            {
                handler.post(new Audio612887ShowTrackInfoRunnable(this, item));
            }
        }
        else
        {
            // Any track that is neither live nor an asset has its tags read from its uri.
            HttpMetadataTask task = new HttpMetadataTask(new TrackInfoLoadedCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /** The section shows when its text is not empty: the views are the heading, line and text. */
    private void showSection(String text, int headingId, int lineId, int textId)
    {
        // TextUtils.isEmpty treats null and "" alike, so a missing field hides all three views.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612887_activity_title);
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
        // Only a swatch other than -1 recolours the music controls.
        if (swatchColor != -1)
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612887_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the id that the inflated layout gives itself, instead of replacing it.
        stub.setInflatedId(View.NO_ID);
        // The controls exist only after inflate, so every lookup of them follows this line.
        stub.inflate();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        titleView = (TextView) findViewById(R.id.track_title);
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // All four buttons share onClick, which tells them apart by id.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
            findViewById(id).setOnClickListener(this);
        // This screen has no shuffle or repeat
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only the user's drags seek; setProgress calls from showProgressIndicator also
                // land here, with fromUser false.
                if (fromUser && isPlayingThisPlaylist())
                    audioService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Registered before the load is asked for, so its answer is not missed
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
            filter.addAction(Audio612887_PlaylistManager.getActionPrefix() + "broadcast." + name);
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and removed only in onDestroy, so an answer that comes while the screen
        // is stopped still sets the playlist.
        playlistManagerReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // The manager answers with one of the three broadcasts above, and NOT_LOADED leads on to
        // expandPlaylist.
        startService(Audio612887_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad loads when onDelayedAdLoad is called, not in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The guard is bindRequested, not audioService, because the connection may not have
        // arrived yet.
        if (!bindRequested)
        {
            bindRequested = true;
            bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addAction(AudioService.POSITION_CHANGED);
        filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.ERROR);
        // A new receiver is made each start and onStop unregisters it, so at most one is
        // registered at a time.
        audioServiceReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
        // Draws the controls at once from what is known now; they are drawn again when the service
        // connects.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // audioService is cleared here because unbindService does not call onServiceDisconnected.
        if (bindRequested)
        {
            unbindService(audioServiceConnection);
            bindRequested = false;
            audioService = null;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        // Stops both timers while the screen is hidden; updateControls in the next onStart sets
        // the blink state again.
        handler.removeCallbacks(progressUpdater);
        blinkRunner.stop();
    }

    /** A lookup still running is cancelled, so it shows no dialog on a screen that is gone. */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
            infoTask.cancel(true);
        // The playlist receiver lives from onCreate until here, unlike the service receiver, which
        // lives from onStart to onStop.
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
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
        // The menu item id is the track position set in onCreateContextMenu. Items of other
        // groups, or with no track, go to the base class.
        AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() != CONTEXT_TRACK_INFO || track == null)
            return super.onContextItemSelected(item);
        pendingItem = track;
        // showDialog(3) runs onPrepareDialog, which starts the lookup for pendingItem.
        showDialog(3);
        return true;
    }

    /** Dialog 2 shows the track info; dialog 3 says the info is being looked up. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Kept so that onPrepareDialog can fill it on every show; it is made again only when
            // dialog 2 is created again.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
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
        }
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cancels the lookup and removes the dialog, so the next request creates
            // dialog 3 afresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                        infoTask.cancel(true);
                    infoTask = null;
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(infoTitle) ? getString(R.string.track_has_no_title) : infoTitle);
            showSection(infoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showSection(infoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showSection(infoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showSection(infoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showSection(infoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
            // Scrolls back to the top, since the same view is reused each time dialog 2 is shown.
            trackInfoView.scrollTo(0, 0);
        }
        else if (id == 3)
        {
            startTrackInfo(pendingItem);
            // Cleared after handing it over, so a later preparation of dialog 3 with no new pick
            // passes null and gets the failure toast.
            pendingItem = null;
        }
    }

    /** Play resumes or starts this playlist's current track; prev and next go to the service while it plays this playlist. */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // With no playlist, -1 is passed, but playTrack returns before using it.
        if (id == R.id.play)
            playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
        else if (id == R.id.pause && audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        else if (id == R.id.prev && isPlayingThisPlaylist())
            startService(new Intent(audioService.getPreviousAction(), null, this, AudioService.class));
        else if (id == R.id.next && isPlayingThisPlaylist())
            startService(new Intent(audioService.getNextAction(), null, this, AudioService.class));
    }
}
