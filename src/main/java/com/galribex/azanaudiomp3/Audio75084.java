package com.galribex.azanaudiomp3;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Implements the click listener for the player controls and the adapter's two callbacks, so a row
 * tap arrives in onTrackSelected and a row's context menu is built by onCreateTrackContextMenu.
 * The playlist field is the one model shared by the list, the handlers and, when the service
 * adopts the same object, the player service.
 */
public class Audio75084 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Delegates to the static helper, so the answer comes from state shared by every instance of
     * this activity rather than from this object.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Returns the same resource array that onCreate scans to find activityIndex, so both work from
     * one list of class names given relative to the package.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabled = true;
    /**
     * Set only by onToolbarSwatchReady when it receives a value other than -1; that value also
     * becomes the background of the music controls.
     */
    private int swatchColor;
    /**
     * Tint for the controls that are always active (play, pause, previous, next, the title and
     * time texts) and for shuffle or repeat while they are on. applyToolbarColor recomputes it
     * whenever the toolbar colors are known.
     */
    private int controlColor = ThemeAttributes.DEFAULT_CONTROL_COLOR;
    /**
     * Tint for the shuffle and repeat indicators while they are off. It starts equal to
     * controlColor and is replaced by the theme's inactive color whenever the toolbar theme
     * attribute resolves.
     */
    private int inactiveControlColor = ThemeAttributes.DEFAULT_CONTROL_COLOR;

    /**
     * Static, so one helper serves isParentReachable for every instance of the activity and
     * outlives recreation.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Saved in onSaveInstanceState and shown again in onCreate; updatePlayerUi and the receivers
     * compare it with the no_track string to decide whether a real title is currently displayed.
     */
    private String statusText = null;    // Keeps track of the title last set

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Given to loadPlaylist as the maximum age of
     * the saved playlist file, and replaced by 0 while the track info dialog is involved.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio75084_activity_title);
    }

    /**
     * Supplies the layout in which onCreate and the later handlers look up the controls, the list
     * and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Index of this activity, used in the share menu if no playlist is available. Calculated during onCreate().
    int activityIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires the controls, restores saved state, decides whether auto-play applies and loads or
     * builds the playlist. The service is not bound here; onStart does that, and
     * onServiceConnected finishes any auto-play request that is still open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through this manager, and
        // before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio75084_activity_title);

        // If music controls is defined as a ViewStub, inflate it
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub replaces it in the hierarchy with the music_controls layout, so the
        // control lookups that follow can find the buttons it contains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View vwInflated = stub.inflate();
            // A stub that yields no view is hidden so it takes no space in the layout.
            if (vwInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the controls
        if (playButton == null) {
            // The button fields are looked up lazily here and again in updatePlayButtons, which
            // toggles between play and pause.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control shares this activity as listener; onClick tells them apart by view id.
            // A button absent from the layout is skipped, so the layout may omit any of them.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton vwPrevButton = (ImageButton) findViewById(R.id.prev);
        if (vwPrevButton != null) {
            vwPrevButton.setOnClickListener(this);
        }
        ImageButton vwNextButton = (ImageButton) findViewById(R.id.next);
        if (vwNextButton != null) {
            vwNextButton.setOnClickListener(this);
        }

        ImageButton vwToggleShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (vwToggleShuffleButton != null) {
            vwToggleShuffleButton.setOnClickListener(this);
        }

        ImageButton vwToggleRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (vwToggleRepeatButton != null) {
            vwToggleRepeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the list is required: it is used here and in many handlers without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full relayout
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityIndex is this class's position in activity_000_classes, whose entries are names
        // relative to the package. Example: entry "Audio75084" matches
        // com.galribex.azanaudiomp3.Audio75084. With no match it stays -1, and the share
        // fallback passes -1 to ActivityTitles.getTitle.
        if (activityIndex == -1) {
            // Example: with a package name P and entries ["Home", "Audio75084"], the loop compares
            // P.Home and then P.Audio75084 with this class name and stops at index 1.
            String[] activityClassesArray
                    = getResources().getStringArray(R.array.activity_000_classes);
            String activityClass = this.getClass().getName();
            String activityNamePrefix = getPackageName() + ".";
            int iActivity = -1;
            int arrayLen = activityClassesArray.length;

            for (int i = 0; i < arrayLen; i++) {
                String testActivityClass = activityNamePrefix + activityClassesArray[i];
                if (activityClass.equals(testActivityClass)) {
                    iActivity = i;
                    break;
                }
            }

            activityIndex = iActivity;
        }

        // Restore state variables
        boolean trackInfoPending;

        // A null bundle means a fresh launch; otherwise every field below comes back as
        // onSaveInstanceState wrote it, with absent keys giving null, false or the given default.
        if (savedInstanceState == null) {
            trackInfoPending = false;
        } else {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // isNewTrackInfo compares live stream URLs with this value to decide whether to fetch
            // their metadata again.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info lookup was running when the activity was torn
            // down; onPrepareDialog starts it again when the progress dialog is shown.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 puts the description back at the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Redisplays the last title at once, before the service has reconnected and can report
            // its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        int autoPlayTrack;
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no specific track was requested; the fromNotification flag read next
            // suppresses auto-play entirely.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
            autoPlayTrack = -1;
        }
        // Auto-play applies only to a fresh launch: not when recreated from saved state, and not
        // when opened with fromNotification. That holds for an explicit AutoPlayTrack too.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // Example: a fresh launch with AutoPlayTrack 3 gives pending true and index 3, so track 3
        // is requested once the service connects; without the extra it gives index -1 and track 0
        // is requested instead; a rotation gives false and -1, so nothing restarts.
        autoPlayTrackIndex = autoPlayPending ? autoPlayTrack : -1;

        // If the playlist manager is idle, load the saved playlist or create one from defaults
        if (!Audio75084_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists are produced asynchronously by the playlist manager service;
            // the others are assembled right here from resources and never involve the manager.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {

                // Keeps the refresh item in the options menu, which onCreateOptionsMenu otherwise
                // removes.
                needRefreshAction = true;

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
                // PlaylistManagerReceiver. A maximum age of 0 instead of one day is passed when
                // the info dialog was showing or its lookup was pending.
                loadPlaylist(
                        (showingTrackInfo || trackInfoPending) ? 0 : ONE_DAY_MILLISECS);

            } else {    // create basic playlist data

                // The non-expandable path: the playlist is built synchronously and shown right
                // away, so no refresh action or progress animation is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same folder expandPlaylist gives the manager; playlist.folder later prefixes
                // asset paths in onPrepareDialog and travels to SetRingtoneService with the track.
                builder.folder = "Audio75084/playlist_505140_504518_75084";

                builder.state = Playlist.PlaylistBuilder.PlaylistBuilderState.FROM_RESOURCES;

                Resources res = getResources();

                // The four string arrays are handed over in the same order in which expandPlaylist
                // passes their resource ids to the manager.
                String[] files = res.getStringArray(R.array.Audio75084_track_files);
                String[] titles = res.getStringArray(R.array.Audio75084_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio75084_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio75084_track_types);
                builder.addTracks(files, titles, descriptions, trackTypes);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences, so the user's last shuffle and repeat
                // choices carry over to the newly built playlist.
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // refreshPlaylistView then attaches the adapter and restores the saved scroll
                // position; audioService is still null at this point, so any auto-play waits for
                // onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {

            // If Playlist Manager is busy, it can only be for this playlist. Show the progress
            // animation while it is expanding.

            if (savedInstanceState == null) {
                // Only a fresh launch needs these; after recreation both flags came back from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // A load in progress shows nothing; only an expansion gets the refresh animation,
            // which is deferred until the menu exists if it is not built yet.
            if (Audio75084_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colors from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a concrete color.
        applyToolbarColor(-1);
    }

    /**
     * Resolves the active and inactive tints and applies them to each player control present in
     * the layout. Example: toolbarColor -1 with a theme that resolves gives both tints from the
     * theme; a concrete color sets controlColor directly, while the inactive tint is still derived
     * from the theme with that color as its base.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int res = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                // When the theme attribute resolves to 0, controlColor keeps its previous value,
                // initially ThemeAttributes.DEFAULT_CONTROL_COLOR.
                controlColor = ThemeAttributes.getControlColor(ThemeAttributes.obtainAttributes(this, res));
            }
        } else {
            controlColor = toolbarColor;
        }
        // Starting from the active tint keeps the inactive one equal to it when the theme provides
        // nothing.
        inactiveControlColor = controlColor;

        int res = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveControlColor = ThemeAttributes.getInactiveControlColor(
                    ThemeAttributes.obtainAttributes(this, res), controlColor);
        }

        ImageView vw;

        vw = ((ImageView) findViewById(R.id.play));
        if (vw != null) {
            vw.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        vw = ((ImageView) findViewById(R.id.pause));
        if (vw != null) {
            vw.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        if ((tv = (TextView) findViewById(R.id.track_title)) != null) {
            tv.setTextColor(controlColor);
        }

        if ((tv = (TextView) findViewById(R.id.time_current)) != null) {
            tv.setTextColor(controlColor);
        }

        vw = ((ImageView) findViewById(R.id.prev));
        if (vw != null) {
            vw.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        vw = ((ImageView) findViewById(R.id.next));
        if (vw != null) {
            vw.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to controlColor when their mode is on.
        vw = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (vw != null) {
            vw.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        vw = ((ImageView) findViewById(R.id.indicator_repeat));
        if (vw != null) {
            vw.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        if ((tv = (TextView) findViewById(R.id.time_total)) != null) {
            tv.setTextColor(controlColor);
        }
    }

    /**
     * -1 for swatchColor means no swatch, so the previous background is kept; the tints are
     * reapplied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // The cast requires the view found under music_controls to be a LinearLayout.
            View v = ((LinearLayout) findViewById(R.id.music_controls));
            if (v != null) {
                v.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Yields "audio_event" from the fixed activity type name.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saved in the bundle; fillTrackInfoView fills nothing while it is false, and the dialog's OK
     * and cancel handlers reset it.
     */
    boolean showingTrackInfo;  // True while the track info dialog is shown
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed; while
     * it is null, startRefreshAnimation only sets startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean startProgressWhenActionReady;  // Start the refresh animation once the menu item exists
    private boolean needRefreshAction;  // Show the refresh action in the options menu

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    boolean configurationChanging;
    /**
     * Whether the playlist comes from Audio75084_PlaylistManager; it gates the refresh action, the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;

    /**
     * -1 means no request is pending. Together with the index below it carries the chosen context
     * menu group and track across the explanation dialog, the system settings screen and the
     * permission result; the dialog, result and cancel paths reset both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Replaced by PlaylistManagerReceiver on each load or expansion, and by the service's object
     * when both hold the same playlist.
     */
    private Playlist playlist; // Latest playlist, requires expanding if not expanded
    private AudioCacheApi audioCacheApi;

    private SeekBar seekBar;  // Seekbar of current track

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * -1 means no specific track requested; both auto-play fields are cleared by whichever of
     * onServiceConnected or refreshPlaylistView acts on the request first.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    // Service that handles playback
    private AudioService audioService;

    /**
     * bound is set only in onServiceConnected, binding whenever bindService is called. onStart
     * checks both so no second bind is issued while one is pending, and onStop unbinds if either
     * is set.
     */
    private boolean playerServiceBound = false;
    private boolean playerServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    // Service that handles caching
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection; the handlers test audioCacheService itself for null before
     * using the cache service.
     */
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager; // Manager for all broadcasts

    /**
     * Cancelled and cleared in onStop, so a background pass does not outlive the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * View caches filled on first use by the setters below; trackTitleView and seekBar are dropped
     * in onStop and looked up again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Completes a bind begun in onStart or playTrack: stores the service, syncs the two playlists
     * and carries out any pending auto-play.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference held by the binder may yield null, which the checks below allow for.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            playerServiceBound = true;

            // Refresh the player controls
            updatePlayerUi();

            if (audioService != null) {

                // A paused service on this playlist starts the blinking of the current time, as a
                // Paused broadcast would.
                if (isServicePlayingThisPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startProgressAnimation();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Two cases: a service with no tracks adopts the activity's playlist, while a
                    // service already holding the same playlist keeps its object and the activity
                    // switches to it, so both read one current index. A service on some other
                    // playlist is not synced here.
                    if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {

                        // If service has no playlist, initialize it with activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.restorePosition = 0;
                        audioService.setAutoPlay(false);

                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // If activity's playlist and service's playlist are equivalent,
                        // share the same object (instead of multiple copies of the playlist
                        // data).

                        playlist = servicePlaylist;
                        // No restored position and no auto-play, so handing over the playlist does
                        // not start playback by itself.
                        audioService.restorePosition = 0;
                        audioService.setAutoPlay(false);

                        // Show the service's playlist in the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Pointing the adapter at the shared object keeps the list reading the
                        // same current index the service moves.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Start the requested track now that the service is available
                    if (autoPlayTrackIndex >= 0) {
                        // An explicit index wins over the general flag; both are cleared, so the
                        // request is carried out once even if the service reconnects after a later
                        // onStart.
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Re-tints the indicators now that the service can be consulted, though the stored
            // preferences still take precedence.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays set.
            playerServiceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file and then merges the playlist's own cache
     * file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // First block: make audio_cache.dat the service's current file. When another named
            // file is current, its map is stored with putCacheMap and saved before switching; when
            // no file name is set the switch passes true instead of false; when no map is loaded
            // yet the file is simply selected.
            AudioCacheService cacheService = audioCacheService;
            {
                final String filename = "audio_cache.dat";
                if (filename.length() > 0) {
                    if (cacheService.cacheMap != null) {
                        if (!filename.equals(cacheService.currentFileName)) {
                            if (cacheService.currentFileName != null
                                    && cacheService.currentFileName.length() > 0) {
                                AudioCacheService.putCacheMap(
                                        cacheService.currentFileName,
                                        cacheService.cacheMap);
                                // Save the current cache, then load the other file
                                cacheService.saveCache(cacheService.currentFileName);
                                cacheService.setCurrentFile(filename, false);
                            } else {
                                cacheService.setCurrentFile(filename, true);
                            }
                        }
                    } else {
                        cacheService.setCurrentFile(filename, false);
                    }
                }
            }

            cacheService = audioCacheService;
            {
                // Now, merge the playlist-specific cache
                final String filename = "Audio75084_cache.dat";
                if (filename.length() > 0) {
                    // Second block: unless the service has marked Audio75084_cache.dat as not
                    // found or it is already current, AudioCacheLoader is started for that file
                    // with MERGE_AND_DELETE set.
                    if (!AudioCacheService.isMarkedNotFound(cacheService, filename)) {
                        if (!filename.equals(cacheService.currentFileName)) {
                            Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                            intent.putExtra("com.galribex.azanaudiomp3.extra.FILENAME",
                                    filename);
                            intent.putExtra("com.galribex.azanaudiomp3.extra.MERGE_AND_DELETE",
                                    true);
                            cacheService.startService(intent);
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only audioCacheApi and the flag are cleared; audioCacheService keeps its last value.
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Reconciles the cache record of each playlist track with the files on external storage and,
     * when the service is on this playlist, with the service's player state. The activity field
     * must be set before execute, since doInBackground reads everything through it. The Boolean
     * result says whether any record changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio75084 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean bChanged = false;

            // Without both a playlist and the cache service there is nothing to compare, so the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {

                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return new Boolean(bChanged);
            }

            // Read-only media still counts, since only the existence of cached files is checked.
            String state = Environment.getExternalStorageState();
            boolean bExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            // Queued downloads are started below only while a network connection is reported.
            boolean bNetwork = ConnectivityCheck.isConnected();

            AudioItem currentItem;
            // With a service, records are also matched against its current track; without one,
            // only the file checks in the loop further down run.
            if (activity.audioService != null) {
                boolean bService
                        = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (bService) {
                    // currentItem is the service's track only when the service plays this same
                    // playlist; otherwise the placeholder from AudioItem.none() stands in, and
                    // bService being false keeps every track from counting as current.
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.none();
                }

                int trackCount = activity.playlist.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    // Cancellation is checked between tracks, so the cancel(true) in onStop ends a
                    // long pass after the track being processed.
                    if (isCancelled()) {    // Exit early if possible
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.url;

                    boolean bMatch;
                    // Both URLs are normalised and then compared ignoring case; a null URL on
                    // either side means no match.
                    if (currentItem != null
                            && item.url != null && currentItem.url != null) {
                        bMatch = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
                                AudioItem.normalizeUrl(currentItem.url));
                    } else {
                        bMatch = false;
                    }

                    // Tracks without a cache entry skip the file checks and status corrections,
                    // but still reach the player-state update below.
                    if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            // A record marked cached whose file is absent, or whose storage is not
                            // mounted, loses the cached flag.
                            boolean bFileFound = bExternalStorageAvailable && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!bFileFound) {
                                activity.audioCacheService.setFlag(url, false);
                                bChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            // A DOWNLOADED record not yet flagged becomes cached if its file
                            // exists, otherwise its status falls back to NONE; either way the list
                            // needs redrawing.
                            boolean bFileFound = bExternalStorageAvailable && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (bFileFound) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            bChanged = true;
                        }

                        CacheItem.Status cacheStatus = cacheItem.status;

                        // With a network, a QUEUED record is started by downloadFile, but only for
                        // downloadable tracks that are not live streams.
                        if (bNetwork && cacheStatus == CacheItem.Status.QUEUED) {
                            if (item.isDownloadable()
                                    && !item.trackType.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.url);
                            }
                        } else if (cacheStatus == CacheItem.Status.PLAYING
                                || cacheStatus == CacheItem.Status.STREAMING) {

                            // A PLAYING or STREAMING status left on a track the service is not
                            // playing becomes STOPPED.
                            if (!bService || !bMatch) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                bChanged = true;
                            }
                        }
                    }

                    // For the service's current track the status is rewritten from the player:
                    // STREAMING or PLAYING while it plays, PAUSED while it is paused.
                    if (bService && bMatch) {
                        // Do this even if status hasn't changed, so the play button UI refresh
                        // works even for streams, which have no cache record.

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                        } else {
                            // Neither playing nor paused: nothing is written and this track does
                            // not count as a change.
                            continue;
                        }

                        bChanged = true;
                    }
                }

            } else {
                // Without a service only the file checks run; statuses tied to playback are left
                // as they are.
                int trackCount = activity.playlist.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {    // Exit early if possible
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.url;

                    if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean bFileFound = bExternalStorageAvailable && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!bFileFound) {
                                activity.audioCacheService.setFlag(url, false);
                                bChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean bFileFound = bExternalStorageAvailable && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(
                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (bFileFound) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            bChanged = true;
                        }
                    }
                }
            }

            // True when any record was changed, which makes onPostExecute redraw the list.
            return new Boolean(bChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The result is the Boolean built in doInBackground.
            Boolean fRefresh = (Boolean) result;

            if (!isCancelled() && fRefresh) {
                // Trigger view redraw, but only if task was successful (no update if cancelled)
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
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
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player service and registers the three receivers for the visible lifetime; onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when already bound or still binding, so repeated onStart calls never stack
        // bindings.
        if (!playerServiceBound && !playerServiceBinding) {
            playerServiceBinding = true;
            Intent serviceIntent
                    = new Intent("com.galribex.azanaudiomp3.audio.action.START",
                        null,
                        this,
                        AudioService.class);
            // The same extra with 0 also accompanies play requests from the play button and from
            // download-and-play.
            serviceIntent.putExtra("com.galribex.azanaudiomp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerServiceConnection
            // completes the setup once it connects.
            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created in onStart and set back to null in onStop, which is how these
        // blocks know whether it is registered.
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter
                    = new IntentFilter("com.galribex.azanaudiomp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galribex.azanaudiomp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galribex.azanaudiomp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galribex.azanaudiomp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galribex.azanaudiomp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.galribex.azanaudiomp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galribex.azanaudiomp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's five result broadcasts for this playlist: loaded, not loaded, saved,
        // expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter(
                    "com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the stopped state: no_track, 0:00 and a disabled
        // seek bar.
        updatePlayerUi();
    }

    /**
     * On return from the background an expandable playlist may have been worked on while the
     * receivers were unregistered.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check if it was busy expanding while out of sight.
            PlaylistStatus status = Audio75084_PlaylistManager.getStatus(this);
            // The receivers were unregistered while stopped, so an expansion result may have been
            // missed; expanding again produces a fresh PLAYLIST_EXPANDED.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {    // Reload if the saved file is too old
                // A saved playlist is reloaded with the one-day maximum age, the same as a fresh
                // launch.
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the scroll position and player state while the views can still be read, before the
     * activity may be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio75084_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, since that work writes the
            // playlist file itself.
            savePlaylist();
        }

        if (cacheRefreshTask != null) {    // Should already be null
            // Stopping the background cache pass keeps it from touching the list after the
            // activity leaves the screen.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A completed or a pending binding is undone, and onStart binds again.
        if (playerServiceBound || playerServiceBinding) {
            // A pending bind is undone too, so the next onStart always starts from an unbound
            // state.
            unbindService(playerServiceConnection);
            playerServiceBound = false;
            playerServiceBinding = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget references
        trackTitleView = null;
        // updatePlayerUi finds the seek bar again on the next start, and setTrackTitle refinds the
        // title view.
        seekBar = null;

        // Also clears the deferred-start flag, so a rebuilt menu does not restart the animation.
        stopRefreshAnimation();

    }

    /**
     * Cancels a running track info lookup before the activity goes away; a bundle already written
     * keeps its own copy of the pending item.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackInfoItem = null;

        // Drops the service reference; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is replacing this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys for getPreferences, which is private to this activity: LISTINDEX_KEY holds the first
     * fully visible row, the other two the player state name and the current track index.
     */
    private static final String LISTINDEX_KEY = "listIndex";

    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENTTRACK_KEY = "currentTrack";

    /**
     * Saves the dialog and title state that onCreate reads back; the playlist is not saved here,
     * since it is reloaded or rebuilt on creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending, so onCreate reads its absence as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a recreated dialog reopens the
        // description where the user left it.
        if (showingTrackInfo) {
            View v = trackInfoView;
            if (v != null) {
                View scrollView = v.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.galribex.azanaudiomp3.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. The result
     * arrives as PLAYLIST_EXPANDED or ERROR and is handled by PlaylistManagerReceiver, which also
     * stops the animation started here.
     */
    private void expandPlaylist() {

        Intent intent
                = new Intent("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio75084_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio75084/playlist_505140_504518_75084";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The playlist handed over carries folder, modes and owner but no tracks; the tracks are
        // named by the resource ids put in the intent.
        Audio75084_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio75084_track_files);
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio75084_track_titles);
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio75084_track_descriptions);
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio75084_track_types);

        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.FILENAME", "Audio75084_playlist.json");

        // Because saving after expansion is requested here, the PLAYLIST_EXPANDED handler does not
        // save again, unlike the PLAYLIST_LOADED one.
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and starts a pending
     * auto-play if the service is already bound.
     */
    private void refreshPlaylistView() {

        // Nothing to show until the list view exists
        if (recyclerView == null) {
            return;
        }

        // Set the adapter BEFORE restoring the index, as it may be a restore after an orientation
        // change.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its playlist, keeping the
            // adapter and its scroll state.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position at this point AFTER adapter is set
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when savePlaybackState has never run.
            int index = preferences.getInt(LISTINDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }

        // Start a pending automatic playback
        if (playlist != null && audioService != null) {

            // Unlike onServiceConnected, this path starts playback only when the service is
            // stopped, or paused on another playlist, so opening the screen does not interrupt
            // something playing. Example: a service paused on this playlist keeps its track, a
            // stopped one starts the requested track. The request is dropped either way.
            if (autoPlayTrackIndex >= 0) {

                boolean bThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !bThisPlaylist) ) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {

                boolean bThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !bThisPlaylist) ) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Row taps arrive here; negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {

        if (index < 0) {
            return;
        }

        // Start music service with new track if playlist is defined
        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current, hands the playlist to the service and asks it to play that track,
     * binding first if needed.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The current index changes even if one of the early returns below is taken.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        // The item is looked up in the adapter's playlist, which refreshPlaylistView and
        // onServiceConnected keep pointing at the playlist being shown.
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        if (item == null) {
            return;
        }

        // Without a service nothing plays; onServiceConnected carries out only auto-play requests,
        // not this one.
        if (audioService == null) {
            return;
        }

        // The service takes this playlist, with no restored position and no auto-play, before the
        // play intent arrives.
        audioService.setPlaylist(playlist);
        audioService.restorePosition = 0;
        audioService.setAutoPlay(false);

        // The action comes from the service so the intent matches what it handles; TRACK_INDEX
        // selects the track.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.galribex.azanaudiomp3.extra.TRACK_INDEX", index);
        startService(intent);
        // Forces setTrackTitle to look the title view up again.
        trackTitleView = null;

        if (!playerServiceBound) {
            // Bind to the service so it can be called directly
            playerServiceBinding = true;
            // Binding with the same intent lets onServiceConnected run the playlist sync once the
            // service is up.
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);

        } else {

            // Refresh player UI to take new track title, name and progress
            updatePlayerUi();
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores it, then shows
     * sActionText if there is any; menu callers pass null, so only the indicator button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String sActionText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save setting
        SharedPreferences settings = getPlaylistPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so the next getRepeatMode sees the new value.
                editor.commit();
            }
        }

        if (sActionText != null && sActionText.length() > 0) {
            showToast(sActionText);
        }
    }

    /**
     * Sets the order on both playlists and keeps their shuffle sequences identical where it can,
     * then stores the mode as setRepeatMode does.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String sActionText) {

        if (playlist != null) {
            playlist.order = mode;
            // Choosing SHUFFLE reshuffles the activity's playlist each time, even if it was
            // already shuffled.
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        // The service's playlist may be the same object as the activity's, in which case the copy
        // below replaces its order list with an equal one.
        if (serviceList != null) {
            serviceList.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {

                // do-while(false) serves as a block that break can leave early; bOk stays false
                // unless the copy succeeds.
                boolean bOk = false;

                // Apply shuffle array from current playlist to service's playlist
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    do {
                        if (currentPlaylist == null || currentPlaylist.shuffleOrder == null) {
                            break;
                        }

                        // The shuffled array can only be valid if sizes match.
                        int serviceItemCount = serviceList.items != null ? serviceList.items.size() : 0;
                        // Example: an activity order of 10 entries is copied onto a service list
                        // of 10 items or of 0 items; a service list of 12 items falls back to
                        // shuffling itself.
                        if (serviceItemCount != 0 && currentPlaylist.shuffleOrder.size() != serviceItemCount) {
                            break;
                        }

                        // A new list, so later reshuffles of the activity's playlist do not change
                        // the service's order.
                        serviceList.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        bOk = true;

                    } while (false);
                }

                if (!bOk) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save setting
        SharedPreferences settings = getPlaylistPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (sActionText != null && sActionText.length() > 0) {
            showToast(sActionText);
        }
    }

    // Retrieve from preferences, activity's playlist or service, in that order
    private Playlist.RepeatMode getRepeatMode() {

        // The stored string goes through valueOf, which throws IllegalArgumentException for a name
        // that is not a RepeatMode constant; an absent key gives OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPlaylistPreferences();

        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {

                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL for an absent key; valueOf throws on a
     * stored name that is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getShuffleMode() {

        Playlist.PlaylistOrder mode = null;
        SharedPreferences settings = getPlaylistPreferences();

        if (settings != null) {
            mode = Playlist.PlaylistOrder.valueOf(settings.getString(PLAYLIST_MODE_KEY,
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, the player state name and current
     * index in the activity's preferences.
     */
    private void savePlaybackState() {

        // do-while(false) lets each failed lookup leave with break.
        do {
            if (layoutManager == null) {
                break;
            }

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, such as with an empty list
            // or a row taller than the screen; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences == null) {
                break;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                break;
            }

            editor.putInt(LISTINDEX_KEY, index);

            if (playlist != null) {
                editor.putString(PLAYERSTATE_KEY, playlist.playerState.name());
                editor.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
            }

            editor.commit();

        } while (false);
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     * <p>
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // With sharing on, the item is forced into the toolbar with the share icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            if ((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // A startRefreshAnimation that ran before the menu existed only set
        // startProgressWhenActionReady; the animation begins here once the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;

        // Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks the off
        // entry, any other order checks the on entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();

                int idRepeatMode;
                // default sits with OFF, so any other mode checks the off entry.
                switch (mode) {
                    default:
                    case OFF:
                        idRepeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idRepeatMode = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(idRepeatMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bHandled = false;

        // Each handled id sets bHandled; the shuffle ids leave it false, so the base class also
        // sees them after the mode has changed.
        switch (item.getItemId()) {

            // Stop uses the service's own stop action; without a bound service the item does
            // nothing but is still reported handled.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent
                            = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;

            case R.id.refresh: {

                // The scroll position is saved first, since the expanded playlist is shown through
                // refreshPlaylistView, which restores it.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                bHandled = true;
            }
            break;

            case R.id.share: {

                String sText = "";
                // do-while(false) picks the first available text: the service's now-playing text
                // plus a remote URL while the service is prepared, otherwise the description of
                // the playlist's current track.
                do {
                    if (audioService != null && audioService.isPrepared()) {

                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0) {
                            // The no_track placeholder is never shared as a title.
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                sText = getString(R.string.listening_to, nowPlayingText);
                            }
                        }

                        AudioItem currentlyPlayingItem = audioService.getCurrentItem();
                        // A remote track's URL is appended after a space, or stands alone when no
                        // title text was found.
                        if (currentlyPlayingItem != null && currentlyPlayingItem.isRemote()) {
                            if (sText.length() > 0) {
                                sText += " ";
                            }
                            sText += currentlyPlayingItem.url;
                        }

                        break;
                    }
                    // -1 means the playlist has no current track, which leaves sText empty.
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                        break;
                    }
                    sText = buildTrackDescription(playlist.getCurrentItem());
                } while (false);

                String sMessage = sText;

                // With nothing found, the activity title is shared; activityIndex is -1 if the
                // class was not listed.
                if (sMessage.length() == 0) {
                    sMessage = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sMessage);
                startActivity(sharingIntent);

                bHandled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;

            default:
                break;
        }

        return bHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSameAs this one, whether the player is
     * playing, paused or stopped.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The four context menu flags each gate both the menu entry and its handler, so turning one
     * off hides and disables that action together.
     */
    private boolean ringtoneEnabled = true;   // Context menu options
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;   // Support share option in the context menu
    private boolean shareActionEnabled = true;   // Support share action in the options menu

    /**
     * Ids of the two managed dialogs: the finished track info and the progress dialog shown while
     * it loads.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Each entry uses its action group as group id and the track index as item id, which is how
     * onContextItemSelected decodes the choice.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // An invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the options by type
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry appears only on devices with telephony, the same check
                // setAsRingtone repeats.
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids double as permission request codes for the ringtone, notification and alarm
     * groups, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_GROUP_LISTEN = 14;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_TO_EXTERNAL_STORAGE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TOP = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_START_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_EXTERNAL_STORAGE = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the track index placed there by onCreateTrackContextMenu; -1 belongs to
        // no track entry and goes to the base class.
        final int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (!notificationSoundEnabled) {
                    break;
                }

                // Setting a sound needs the system write-settings permission first;
                // requestWriteSettingsPermission comes back through onActivityResult to
                // requestRingtonePermission, which checks storage access before setAsRingtone
                // runs.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                } else {
                    requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                } else {
                    requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (!alarmSoundEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
                } else {
                    requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM, index);
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE: {

                if (!shareTrackEnabled) {
                    break;
                }

                Intent sharingIntent = null;
                AudioItem item;
                if (playlist != null) {
                    // The share text comes from the track's own description, not the now-playing
                    // text the options menu uses.
                    item = playlist.getItem(index);
                    if (item != null) {
                        String sMessage = buildTrackDescription(item);

                        // An empty description, as for a track with neither title nor URL, shares
                        // the activity title instead.
                        if (sMessage.length() == 0) {
                            sMessage = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                        }

                        sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sMessage);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.trackType.isLiveStream();
                        // The item must be stored before showDialog, since onPrepareDialog reads
                        // pendingTrackInfoItem to choose and start the lookup.
                        pendingTrackInfoItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_START_FROM_BEGINNING: {

                if (audioService != null && playlist != null) {
                    // For the track the service is on, playback jumps to 0 and the stored progress
                    // is reset; for any other track only the stored progress is reset, through the
                    // cache service.
                    if (isServicePlayingThisPlaylist()
                            && playlist.isCurrentIndex(index)) {
                        audioService.restorePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItem(index).url, 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItem(index).url, 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_PLAY_TOP: {

                // Start music service with new track if playlist is defined
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_MENU_GROUP_LISTEN: {

                // Start music service with new track if playlist is defined
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {

                if (playlist != null) {

                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Only downloadable tracks that are not live streams can be downloaded;
                        // for other tracks the entry does nothing.
                        if (item.isDownloadable()) {
                            if (!item.trackType.isLiveStream()) {

                                // Each PendingIntent gets a fresh request code: with flags 0, an
                                // equal intent under the same code would return the earlier
                                // PendingIntent together with its old extras.
                                final int CACHE_REQUEST_CODE = NotificationIdGenerator.nextId();

                                // Intent that plays the track once the download completes
                                Playlist ownerPlaylist = playlist;
                                // The play intent names the track index, player type, playlist id,
                                // manager prefix and, when present, the title, so the service can
                                // locate the track once the download completes.
                                String currentTitle = item.title;
                                Intent serviceIntent = new Intent("com.galribex.azanaudiomp3.audio.action.PLAY", null,
                                        this, AudioService.class);
                                serviceIntent.putExtra("com.galribex.azanaudiomp3.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.galribex.azanaudiomp3.extra.PLAYER_TYPE", 0);

                                if (ownerPlaylist != null) {
                                    serviceIntent.putExtra("com.galribex.azanaudiomp3.extra.PLAYLIST_ID",
                                            ownerPlaylist.id);
                                }
                                serviceIntent.putExtra("com.galribex.azanaudiomp3.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio75084_PlaylistManager.getActionPrefix());

                                if (currentTitle != null && !currentTitle.isEmpty()) {
                                    serviceIntent.putExtra(
                                            "com.galribex.azanaudiomp3.extra.TITLE", currentTitle);
                                }

                                // A second PendingIntent, which loads the saved playlist file
                                // through the manager, travels inside the play intent.
                                Intent loadIntent
                                        = Audio75084_PlaylistManager.createLoadIntent(this,
                                        "Audio75084_playlist.json");

                                PendingIntent pLoadIntent
                                        = PendingIntent.getService(this,
                                        NotificationIdGenerator.nextId(),
                                        loadIntent, 0);
                                serviceIntent.putExtra("com.galribex.azanaudiomp3.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);

                                PendingIntent pi
                                        = PendingIntent.getService(this,
                                        CACHE_REQUEST_CODE, serviceIntent, 0);
                                // The cache service runs the download directly when bound;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY and the play PendingIntent.
                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.url, false,
                                                true, pi);
                                    } else {
                                        Intent intent = new Intent("com.galribex.azanaudiomp3.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", item.url);
                                        intent.putExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_CACHE_TO_EXTERNAL_STORAGE: {

                if (playlist != null) {

                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.trackType.isLiveStream()) {

                                // A plain download with no auto-play: directly when the cache
                                // service is bound, otherwise through a DOWNLOAD intent with
                                // AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.url);
                                } else {
                                    // Ask the cache service to download this URL
                                    Intent intent = new Intent("com.galribex.azanaudiomp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", item.url);
                                    intent.putExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_PAUSE: {

                if (audioService != null && playlist != null) {

                    // Pause, like stop below, only acts on the service's current track of this
                    // playlist; for other rows it does nothing.
                    if (isServicePlayingThisPlaylist()
                            && playlist.isCurrentIndex(index)) {
                        audioService.restorePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_STOP: {

                if (audioService != null && playlist != null) {

                    if (isServicePlayingThisPlaylist()
                            && playlist.isCurrentIndex(index)) {
                        audioService.restorePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_REMOVE_FROM_EXTERNAL_STORAGE: {

                if (playlist != null) {

                    AudioItem item = playlist.getItem(index);
                    if (item != null) {

                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.url);
                        } else {
                            // Purge this URL from cache.
                            Intent intent = new Intent("com.galribex.azanaudiomp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {

                // Cancelling needs the bound cache service, since the download status is read from
                // its cache map.
                if (playlist != null && audioCacheService != null) {

                    AudioItem item = playlist.getItem(index);
                    if (item != null) {

                        AudioCacheService cacheService = audioCacheService;
                        String url = item.url;

                        // Only queued or running downloads can be cancelled
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(url);
                            // Only QUEUED or DOWNLOADING records are cancelled; the request goes
                            // to FileDownloader with the URL, the current time and the current
                            // cache file name.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.galribex.azanaudiomp3.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", url);
                                intent.putExtra("com.galribex.azanaudiomp3.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.galribex.azanaudiomp3.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group returns true, including disabled ones that broke out early.
        return true;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int ACTIVITY_RESULT_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the group and index, then either sets the sound at once or asks for
     * WRITE_EXTERNAL_STORAGE, using the group as request code so onRequestPermissionsResult can
     * map the answer back to a sound type.
     */
    private void requestRingtonePermission(int group, int index) {
        pendingPermissionGroup = group;
        pendingPermissionIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the explanation dialog comes first and the
            // request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionGroup is read when the button is
                                        // pressed, so it still holds the group recorded above.
                                        ActivityCompat.requestPermissions(
                                                Audio75084.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                            }
                        });

            } else {

                // Without a rationale the system prompt is shown directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {

            // Permission is already available, continue
            switch (group) {
                // Each group maps to its RingtoneManager type; any other group only clears the
                // pending fields.
                case CONTEXT_MENU_GROUP_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Builds an OK and cancel dialog; cancelling it by other means reaches onCancelListener
     * instead of the click listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);

        // Cancel button uses the same listener
        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Dispatches by request code, which is the context menu group. An empty grantResults, as when
     * the request is interrupted, sets nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case CONTEXT_MENU_GROUP_ALARM: {

                // pendingPermissionIndex still holds the track recorded by
                // requestRingtonePermission at this point.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Ringtone can be set.
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Ringtone can be set.
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Ringtone can be set.
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionGroup = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen where the user grants this app
     * write-settings access; the outcome returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        pendingPermissionGroup = group;
        pendingPermissionIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI limits the settings screen to this app.
                                intent.setData(Uri.parse("package:com.galribex.azanaudiomp3"));
                                startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionIndex = -1;
                    }
                });


    }

    /**
     * Below API level M (23) the permission is granted at install, so only newer versions need the
     * runtime check.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * The texts shown in the track info dialog; saved in the bundle so a recreated dialog shows
     * the same values.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;

    /**
     * Compared by isNewTrackInfo: a live stream whose URL equals it gets empty metadata without a
     * fetch.
     */
    volatile String lastFailedUrl;
    private View trackInfoView; // For shared track info dialog
    AudioItem pendingTrackInfoItem;   // available only while waiting for track info

    /**
     * The running lookup; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoLoader pendingTask;

    /**
     * Receives a finished lookup, clears the pending state and, on the handler's thread, swaps the
     * progress dialog for the track info dialog.
     */
    void onTrackInfoLoaded(
            final AudioItem item, final TrackMetadata metadata) {

        pendingTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Posting moves the dialog work onto the handler's thread, the one that created the
            // activity, whichever thread delivered the result.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // removeDialog rather than dismissDialog, so the next request builds a fresh
                    // progress dialog.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Null, or the instance TrackMetadata.empty() returns, counts as no metadata:
                    // the title alone is shown and the status section is hidden by its empty text.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        // A song title goes under the track title after one blank line. Example:
                        // track "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: the online string when serverStatus is non-zero and the
                        // offline one otherwise, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast
                                = getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These sections are always hidden for this dialog, because fillTrackInfoView
                    // hides every section with empty text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Must be true before showDialog, since fillTrackInfoView, reached through
                    // onPrepareDialog, fills nothing while it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl. Example: null gives false; "x"
     * with lastFailedUrl null gives true.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The lookup has reported, as at the start of onTrackInfoLoaded: cancel handling and
     * onSaveInstanceState no longer see it.
     */
    static void resetTrackState(Audio75084 activity) {
        activity.pendingTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * The track info fields are new, so the dialog shows them from the top.
     */
    static void updateTrackFields(Audio75084 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Created during construction without a Looper argument, so it posts to the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Builds a managed dialog once per id; onPrepareDialog starts or fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {

            case TRACK_INFO_DIALOG: {

                // The view is kept in a field so fillTrackInfoView and onSaveInstanceState can
                // reach it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is neither
                // restored nor refilled.
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case GET_TRACK_INFO_DIALOG: {

                // Progress dialog that cancels the pending lookup when dismissed
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        // Only an active lookup is cancelled; the progress dialog is removed so a
                        // new request gets a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Starts a lookup each time the progress dialog is shown, and fills the info dialog each time
     * it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GET_TRACK_INFO_DIALOG: {

                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {

                    // Live streams get metadata from MetadataFetchTask, assets from their file
                    // descriptor through TrackInfoTask, other tracks from RemoteInfoTask, whose
                    // listener below reports to onTrackInfoLoaded.
                    if (item.trackType.isLiveStream()) {

                        final String url = item.url;

                        // A stream matching lastFailedUrl reports empty metadata at once instead
                        // of fetching again.
                        if (!isNewTrackInfo(url)) {
                            onTrackInfoLoaded(
                                    item, TrackMetadata.empty());
                            break;
                        }

                        pendingTrackInfoItem = item;

                        MetadataFetchTask metadataTask
                                = new MetadataFetchTask(new LiveStreamMetadataListener(this, item));
                        // Recorded before execute so the progress dialog's cancel listener can
                        // stop it.
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{url});

                        break;
                    }

                    pendingTrackInfoItem = item;

                    // Used only by the remote branch at the end.
                    TrackInfoLoader.Listener listener
                            = new TrackInfoLoader.Listener() {

                                @Override
                                public final void onResult(TrackMetadata trackMetadata) {
                                    onTrackInfoLoaded(item, trackMetadata);
                                }
                            };

                    if (item.isAsset()) {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(new AssetTrackInfoListener(this, item));
                        pendingTask = trackInfoTask;
                        try {

                            // Asset paths are relative to the playlist folder. Example: folder F
                            // and url a.mp3 open F/a.mp3; an empty or null folder opens a.mp3 as
                            // is.
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);

                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // AssetTrackInfoFallback is posted for the item.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AssetTrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask
                                = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                } else {
                    // With no pending item there is nothing to look up; the removal is posted so
                    // it runs after the current showDialog returns.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                    }
                }
            }
            break;

            case TRACK_INFO_DIALOG:
                // Refills the view from the trackInfo fields every time the dialog is shown.
                refreshTrackDisplay(this);
                break;
        }
    }

    /**
     * Fills the track info dialog's view from the track info fields, as every
     * showDialog(TRACK_INFO_DIALOG) does through onPrepareDialog.
     */
    static void refreshTrackDisplay(Audio75084 activity) {
        activity.fillTrackInfoView();
    }

    /**
     * Each section, artist, album, year, status and description, shows its heading, divider and
     * text only when its text is non-empty, and hides all three otherwise.
     */
    private void fillTrackInfoView() {
        if (showingTrackInfo) {

            if (trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView vwArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (vwArtist != null) {
                        vwArtist.setText(trackInfoArtist);
                        vwArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (vwArtist != null) vwArtist.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView vwAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (vwAlbum != null) {
                        vwAlbum.setText(trackInfoAlbum);
                        vwAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (vwAlbum != null) vwAlbum.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView vwYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (vwYear != null) {
                        vwYear.setText(trackInfoYear);
                        vwYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (vwYear != null) vwYear.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView vwShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (vwShoutcast != null) {
                        vwShoutcast.setText(trackInfoShoutcast);
                        vwShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (vwShoutcast != null) vwShoutcast.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView vwDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (vwDescription != null) {
                        vwDescription.setText(trackInfoDescription);
                        vwDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text height
                            // is known; the offset is only restored when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (vwDescription != null) vwDescription.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Continues the write-settings step: if access was granted, the storage check follows with the
     * saved group and index, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTIVITY_RESULT_REQUEST_WRITE_SETTINGS) {

            // The screen's result code is not used; canWrite is asked again because it reflects
            // the user's actual choice.
            if (canWriteSettings()) {

                if (pendingPermissionGroup != -1 && pendingPermissionIndex != -1) {
                    requestRingtonePermission(pendingPermissionGroup, pendingPermissionIndex);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The phone type decides: a device that reports PHONE_TYPE_NONE, such as one without a
     * cellular radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // If telephony is null, then we have no telephony stack, so return true.
        return telephonyManager == null ?
                true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates the track and hands it to SetRingtoneService, or shows a toast saying why it
     * cannot.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Only fully mounted storage is accepted; read-only media is refused here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    // Live streams are refused for every sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still proceed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galribex.azanaudiomp3.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.galribex.azanaudiomp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galribex.azanaudiomp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types used by the context menu; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Formats a track for sharing inside the listening_to string. Details follow the title in
     * parentheses, in the order album, year, artist, separated by ", ". Example: title "Song",
     * album "A" and artist "B" give "Song (A, B)", and a remote track then gets a space and its
     * URL. Without a title only the URL is used; with neither, or a null item, the result is empty.
     */
    private String buildTrackDescription(AudioItem item) {

        String itemTitle, itemAlbum, itemYear, itemArtist, itemResult;

        itemResult = "";

        // Format the title with its details, then append the URL if it has one
        if (item != null) {

            itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                itemAlbum = item.album;
                itemYear = item.year;
                itemArtist = item.artist;

                boolean bAlbum, bYear, bArtist;

                bAlbum = itemAlbum != null && itemAlbum.length() > 0;
                bYear = itemYear != null && itemYear.length() > 0;
                bArtist = itemArtist != null && itemArtist.length() > 0;

                // Details are joined with ", " in the fixed order album, year, artist, skipping
                // empty ones. Example: title "Song" with year "1999" and artist "B" but no album
                // gives "Song (1999, B)".
                if (bAlbum || bYear || bArtist) {

                    itemResult += itemTitle + " (";
                    if (bAlbum) {
                        itemResult += itemAlbum;
                        if (bYear) {
                            itemResult += ", " + itemYear;
                        }
                        if (bArtist) {
                            itemResult += ", " + itemArtist;
                        }
                    } else if (bYear) {
                        itemResult += itemYear;
                        if (bArtist) {
                            itemResult += ", " + itemArtist;
                        }
                    } else if (bArtist) {
                        itemResult += itemArtist;
                    }
                    itemResult += ")";

                } else {
                    itemResult = itemTitle;
                }

                if (item.isRemote()) {
                    if (itemResult.length() > 0) {
                        itemResult += " ";
                    }
                    itemResult += item.url;
                }

            } else {
                // With no title the URL stands alone, whether the track is remote or not.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    itemResult = item.url;
                }
            }
        }

        // An empty result stays empty rather than becoming an empty listening_to sentence, so
        // callers can fall back to the activity title.
        return itemResult.length() > 0 ? getString(R.string.listening_to, itemResult) : "";
    }

    /**
     * Handles the player controls; each command is sent to the service as an intent, except
     * previous and next while the service is not on this playlist.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        final int viewId = v.getId();

        if (viewId == R.id.play) {

            if (audioService != null) {
                // Play first hands this playlist to the service, so pressing play starts this
                // playlist's current track even if the service was on another one.
                audioService.setPlaylist(playlist);
                audioService.restorePosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no playlist, index 0 is requested.
                intent.putExtra("com.galribex.azanaudiomp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galribex.azanaudiomp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // When the service is on another playlist or none, previous and next only move the
            // local selection and redraw the list, without playing.
            if (!isServicePlayingThisPlaylist()) {

                if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else {
                // audioService is non-null here because isServicePlayingThisPlaylist returned
                // true.
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.next) {

            if (!isServicePlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            String sText;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode; any other mode leaves everything unchanged.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    sText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    sText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    sText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(mode, sText);
        }
    }

    /**
     * With the refresh item known its action view is expanded at once; otherwise the request is
     * remembered until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;

        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the seek bar, times, title and play buttons from the service. Without a seek bar in
     * the layout it returns early and changes nothing.
     */
    private void updatePlayerUi() {

        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isServicePlayingThisPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seek bar's range is the track duration, in the same units as
                // getCurrentPosition and seekTo.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached yet or it
                // shows nothing or no_track, which keeps a text set by a broadcast.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                // -1 means the position is unknown, shown as 0 and 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second position refresh, which keeps rescheduling itself while
                // the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(
                        SeekBar bar, int position, boolean bFromUser) {
                    // Only user drags seek; progress set by code is ignored. The time label
                    // follows the drag even if the service has since moved to another playlist,
                    // though no seek happens then.
                    if (bFromUser) {
                        if (audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());

        } else {
            // Without this playlist in the service the controls show the stopped state and the
            // list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressAnimation();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets the seek bar and current time only, leaving the title and buttons to the caller.
     */
    private void updatePlayerUiStoppedView() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Blinks the current time while playback is paused
    private ProgressTimer progressTimer = new ProgressTimer(
            new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips the flag after each run, so consecutive runs alternate between visible and
                // invisible.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMilliSecs as the maximum
     * age; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.galribex.azanaudiomp3.Audio75084.PlaylistManager.action.LOAD", null, this, Audio75084_PlaylistManager.class);
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.FILENAME", "Audio75084_playlist.json");
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.action.SAVE", null, this, Audio75084_PlaylistManager.class);
        intent.putExtra("com.galribex.azanaudiomp3.PlaylistManager.extra.FILENAME", "Audio75084_playlist.json");
        // The intent carries only the file name; the playlist reaches the manager through its
        // static current playlist, set just before the service is started.
        Audio75084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Playing counts only when the service is on this playlist; then pause is shown and play
        // hidden, otherwise the reverse.
        boolean bPlaying = playing && isServicePlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Show either the play or the pause button
            if (bPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL, and any other
     * order, resets the drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {

        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            Drawable drawable;

            // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain
            // repeat drawable and differ only in tint, where the last SRC_IN filter set decides
            // the color.
            switch (mode) {
                default:
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setColorFilter(ThemeAttributes.getAttributeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

            iv.setImageDrawable(drawable);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text, then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Toggled by the blink runnable; stopProgressAnimation makes the time visible again regardless
     * of its value.
     */
    private boolean timeVisible = false;

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when no title view exists, so onSaveInstanceState still saves it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startProgressAnimation() {
        if (progressTimer != null) {
            ProgressTimer timer = progressTimer;
            // The scheduled flag keeps repeated Paused broadcasts from posting the runnable more
            // than once.
            if (!timer.scheduled) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.scheduled = true;
            }
        }
    }

    private void stopProgressAnimation() {
        if (progressTimer != null && currentTimeView != null) {
            ProgressTimer timer = progressTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.scheduled = false;
            // Leaves the time visible, since the blink may have stopped while it was hidden;
            // nothing happens until the time view has been looked up once.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and time from the service every 1000 ms while it plays; once playback
     * stops, it is not reposted and the chain ends.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // -1 goes to the seek bar, which clamps it to its minimum.
                        seekBar.setProgress(pos);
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galribex.azanaudiomp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galribex.azanaudiomp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's broadcasts into the activity's playlist: loaded and expanded playlists
     * replace the field and reach the service, NOT_LOADED triggers an expansion, and
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            if ("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced: the service is updated only when it has
                // no playlist or holds the one this activity showed until now.
                boolean bUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist
                        = Audio75084_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Gives the playlist to the service first, keeping the track the service is on
                    // selected in the new object.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist immediately
                    savePlaylist();

                    if (bUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.restorePosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service restarts the time blink after the list and controls were
                    // rebuilt.
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startProgressAnimation();
                    }
                }

            } else if ("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so expand it again
                expandPlaylist();

            } else if ("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as PLAYLIST_LOADED minus the save, since expandPlaylist asked the
                // manager to save after expanding.
                boolean bUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist
                        = Audio75084_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();    // show new list immediately

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (bUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.restorePosition = 0;
                    }
                }

                // Ends the animation started by expandPlaylist or by onCreate.
                stopRefreshAnimation();

            } else if ("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.ERROR".equals(action)) {

                String sStatus
                        = intent.getStringExtra(
                        "com.galribex.azanaudiomp3.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING changes the screen; the other statuses are accepted and
                // ignored.
                if (sStatus != null) {

                    // valueOf throws IllegalArgumentException if STATUS is not a
                    // PlaylistStatus constant name.
                    switch (PlaylistStatus.valueOf(sStatus)) {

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

        // Hands the loaded playlist to the service, keeping the service's current track selected
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {

            // When the service's playlist differs from the activity's, the loaded one replaces it
            // only if it is the same playlist, and its current index is moved to the track the
            // service is on.
            Audio75084 activity = Audio75084.this;

            if (activity.audioService == null || loadedPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // A service without a playlist simply takes the loaded one, with no index change.
            if (servicePlaylist != null) {

                Playlist.ensureInitialized();

                boolean bSynchronized = true;

                // Synchronized means the activity and the service hold the same object, or equal
                // values in every listed field.
                if (activity.playlist != servicePlaylist) {

                    Playlist activityPlaylist = activity.playlist;

                    // instanceof is false only for null, so an activity with no playlist counts as
                    // not synchronized.
                    if (activityPlaylist instanceof Playlist) {
                        if (!ObjectsEquality.equal(servicePlaylist.loadMode, activityPlaylist.loadMode)
                                || !ObjectsEquality.equal(servicePlaylist.id, activityPlaylist.id)
                                || !ObjectsEquality.equal(servicePlaylist.ownerClassName, activityPlaylist.ownerClassName)
                                || !ObjectsEquality.equal(servicePlaylist.folder, activityPlaylist.folder)
                                || !ObjectsEquality.equal(servicePlaylist.order, activityPlaylist.order)
                                || !ObjectsEquality.equal(servicePlaylist.version, activityPlaylist.version)
                                || !ObjectsEquality.equal(servicePlaylist.repeatMode, activityPlaylist.repeatMode)
                                || !ObjectsEquality.equal(servicePlaylist.lastUpdated, activityPlaylist.lastUpdated)
                                || !ObjectsEquality.equal(servicePlaylist.items, activityPlaylist.items)
                                || !ObjectsEquality.equal(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder)) {
                            bSynchronized = false;
                        }
                    } else {
                        bSynchronized = false;
                    }
                }

                if (!bSynchronized) {

                    // A service on an unrelated playlist is left untouched, and does not receive
                    // the loaded one.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 4 and item 4 is its current track, so the
                    // loaded playlist gets index 4. If item 4 differs, the loaded list is searched
                    // by equals, then by URL ignoring case; a find at 2 gives index 2, no find
                    // gives -1, passed on only if isValidIndex accepts it.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            activity.audioService.getCurrentItem())) {

                        AudioItem serviceTrack = activity.audioService.getCurrentItem();
                        trackIndex = -1;

                        if (serviceTrack != null && loadedPlaylist.items != null) {
                            int trackCount = loadedPlaylist.items.size();

                            // Find the service's track in the loaded playlist
                            for (int i = 0; i < trackCount; i++) {
                                if (serviceTrack.equals(loadedPlaylist.items.get(i))) {
                                    trackIndex = i;
                                    break;
                                }
                            }

                            // Otherwise match by URL
                            String url = serviceTrack.url;
                            if (trackIndex == -1 && url != null) {
                                for (int i = 0; i < trackCount; i++) {
                                    if (url.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded playlist takes the service's player state, so a later save records
                // what is actually playing.
                loadedPlaylist.playerState = activity.audioService.getPlayerState();
            }

            // No restored position, so the swap does not seek.
            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.restorePosition = 0;
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // React only when the player is playing this activity's playlist
            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            if ("com.galribex.azanaudiomp3.broadcast.STATE_CHANGED".equals(action)) {

                String sState = intent.getStringExtra("com.galribex.azanaudiomp3.extra.STATE");
                intent.getIntExtra("com.galribex.azanaudiomp3.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for an absent STATE extra and
                // IllegalArgumentException for an unknown state name.
                switch (AudioService.PlayerState.valueOf(sState)) {

                    // Preparing already shows the pause button and resets position and time,
                    // before any audio starts.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopProgressAnimation();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:

                        updatePlayerUi();

                        updatePlayButtons(true);
                        stopProgressAnimation();

                        break;

                    // Paused keeps the position and starts the blinking time.
                    case Paused:

                        updatePlayButtons(false);
                        startProgressAnimation();

                        break;

                    // Stopped resets position and time and clears the title to an empty string
                    // unless it already shows no_track.
                    case Stopped:

                        updatePlayerUiStoppedView();
                        updatePlayButtons(false);
                        stopProgressAnimation();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galribex.azanaudiomp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, so a broadcast without it rewinds the bar to the
                    // start.
                    int pos
                            = intent.getIntExtra("com.galribex.azanaudiomp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.galribex.azanaudiomp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text
                        = intent.getStringExtra("com.galribex.azanaudiomp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; new text is replaced by an empty string while the
                // service is stopped and another title is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.galribex.azanaudiomp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galribex.azanaudiomp3.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves it unchanged.
                String text
                        = intent.getStringExtra("com.galribex.azanaudiomp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
