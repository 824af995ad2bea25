/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and also writes a status to shared preferences,
 * so other components can query it through the static helpers without a service instance. A load
 * reads a PlaylistFile, checks its age and turns it into a Playlist. An expand rebuilds the
 * current playlist with tracks from four string-array resources and can then save it; a save
 * writes the current playlist to app-private storage. The static currentPlaylist is shared state:
 * a successful load or expand replaces it and expand and save read it, so they work on whatever an
 * earlier request left there.
 */
package com.galribex.azanaudiomp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galribex.azanaudiomp3.Playlist.PlaylistBuilder;
import com.galribex.azanaudiomp3.Playlist.PlaylistBuilder.PlaylistBuilderState;
import com.galribex.azanaudiomp3.Playlist.PlaylistFile;
import com.galribex.azanaudiomp3.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75084_PlaylistManager extends IntentService
{
    public Audio75084_PlaylistManager()
    {
        // The name given to the superclass is used for the worker thread that IntentService
        // creates.
        super("Audio75084_PlaylistManager");
    }

    /**
     * Volatile because the worker thread uses these while onStartCommand and onDestroy, on the
     * main thread, set them to cancel; playlistFile holds the object of the latest load or save.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Holds the builder of the latest expand, so a cancel request can reach a build that is still
     * running.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel request; onHandleIntent checks it after a load and both before and after
     * building an expanded playlist.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it, and the error and not-loaded
     * broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The last playlist loaded or expanded
    private static Playlist currentPlaylist = null;

    /**
     * Static, so the playlist outlives a single service instance and can be set from outside the
     * service.
     */
    static void setCurrentPlaylist(Playlist aPlaylist)
    {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any request is handled, because every broadcast below goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel work still in progress, unless a save is running
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.state == PlaylistFileState.LOADING || playlistFile.state == PlaylistFileState.SAVING))
        {

            // loadPlaylist checks isCancelled() once load returns, so a file marked here produces
            // no playlist.
            playlistFile.state = PlaylistFileState.CANCELLED;
        }
        // A builder is only cancelled while it has started or is building; a finished builder is
        // left alone.
        if (playlistBuilder != null && (playlistBuilder.state == PlaylistBuilderState.BUILDING || playlistBuilder.state == PlaylistBuilderState.STARTED))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips cancel handling and goes straight to the superclass.
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs requests in sequence, so a cancel
            // queued there would only run after the work it should stop.
            if (Audio75084_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancel action requested

                cancelled = true;

                // Depending on the state of our objects and what we're doing, this might do something
                if (playlistFile != null)
                {
                    playlistFile.state = PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }

                // Stopping the service ends the IntentService worker, so requests still queued
                // behind the current one are not handled.
                this.stopSelf();
            }
        }

        // The superclass still queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audio75084_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so isLoadingOrExpanding already reports true
                // while the request is handled.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent passes 0, which turns the age
                // check off.
                final long maxAgeMillisecs = intent.getLongExtra(Audio75084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    // A null or empty name fails at once; broadcastError leaves out the filename
                    // extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked first, so even a playlist that loaded completely before
                // the cancel arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled()))
                {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // We got a playlist, announce it
                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // While we have the right object, make it the default.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Only the id is sent; receivers reach the object itself through
                        // getCurrentPlaylist().
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Without cancellation a null result leaves the reason in status: STALE,
                    // NOT_FOUND, ERROR_LOADING, or still LOADING when the file ended in its ERROR
                    // state without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (Audio75084_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The shared field is read once, so the rest of this branch works on one object
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    // Copy some attributes that we'll need later
                    final String playlistId = playlist.id;
                    // Each extra is a resource id of a string array; the arrays are read only
                    // after the cancel check below.
                    final int filesResId = intent.getIntExtra(Audio75084_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio75084_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio75084_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio75084_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Also note if caller also wants to save
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name; a null name passes this
                    // check and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Audio75084_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                    }
                    else if (playlist != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can cancel the build while it runs.
                            playlistBuilder = new PlaylistBuilder(playlist.id, playlist.source);
                            if (playlistBuilder != null)
                            {
                                // All four arrays are read before any track is added.
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the folder, repeat mode, order and
                                // extra of the current one; only the tracks come from the
                                // resources.
                                playlistBuilder.folder = playlist.folder;
                                playlistBuilder.repeatMode = playlist.repeatMode;
                                playlistBuilder.order = playlist.order;
                                playlistBuilder.extra = playlist.extra;

                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // As with loading, a cancel wins over a result that was already built.
                    if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before any receiver hears
                        // the broadcast.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // While we have the right object, make it the default
                            currentPlaylist = expandedPlaylist;

                            // Receivers get only the id; the object is in currentPlaylist.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the broadcast, so
                        // receivers hear EXPANDED before SAVED or an error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // The build gave no playlist without being cancelled; the original
                        // playlist's id goes with the error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    // No current playlist to expand, so the error has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audio75084_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // While status is SAVING, onDestroy does not mark the playlist file as cancelled.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (Audio75084_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancel action does not do anything here. See onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with status left to tell why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field so a cancel from the main thread can mark it while load runs.
        playlistFile = new PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before reading, so the time spent loading does not add to the file's age.
                // Example: with a max age of 86,400,000 ms and a file written 90,000,000 ms
                // earlier, fileAge exceeds the limit and the status is STALE.
                final long timestamp = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled file or one in the ERROR state gives null without changing status
                // here.
                if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFileState.ERROR)
                {
                    final long fileAge = timestamp - playlistFile.timestamp;

                    // When maxAge is 0 or less, the age is not checked and anything is accepted
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
                    {
                        // Too old for us
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is set before AudioService is notified, so a status query made
                        // from that call already sees it.
                        playlist = new Playlist(playlistFile, this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, apart from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to app-private storage under the given name and broadcasts either SAVED
     * or an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onDestroy and a cancel request now see the file object being
        // saved.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null)
        {
            return;
        }

        try
        {
            playlistFile.state = PlaylistFileState.SAVING;

            // Write the playlist to the file
            DataOutputStream dos = null;
            try
            {
                // MODE_PRIVATE replaces any existing file of that name, and the buffer groups the
                // writes.
                dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.write(dos);

                playlistFile.state = PlaylistFileState.SAVED;
            }
            catch (IOException e)
            {
                // The state is marked before rethrowing; the outer catch then reports
                // ERROR_SAVING.
                playlistFile.state = PlaylistFileState.ERROR;

                throw e;
            }
            finally
            {
                if (dos != null)
                {
                    try
                    {
                        // Flush sits in its own try so that close still runs if flushing throws;
                        // either failure reaches the outer catch.
                        dos.flush();
                    }
                    finally
                    {
                        dos.close();
                    }
                }
            }

            // Reached only when opening, writing, flushing and closing all succeeded.
            setStatus(PlaylistStatus.SAVED);

            // Tell listeners that the playlist was saved
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
            // Returning here skips the error report at the end.
            return;
        }
        catch (IOException e)
        {
            // Every IOException from opening, writing, flushing or closing ends here and falls
            // through to the error report.
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit() writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;

        final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_KEY_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the preferences rather than the field, so it works from any component with a context;
     * with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 means a load started this way never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio75084_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The action constants below are built by appending to this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.galribex.azanaudiomp3.Audio75084.PlaylistManager.";
    }

    // Name of the preferences file holding the status
    private static final String PREFERENCES_NAME = "com.galribex.azanaudiomp3.Audio75084.PlaylistManager";

    // Preferences key under which the status is stored
    public static final String PREFERENCE_KEY_STATUS = "STATUS";

    // -- Extras exchanged with the service

    public static final String EXTRA_FILENAME = "com.galribex.azanaudiomp3.PlaylistManager.extra.FILENAME";
    /**
     * Carries the name of the status at the time the broadcast was sent.
     */
    public static final String EXTRA_STATUS = "com.galribex.azanaudiomp3.PlaylistManager.extra.STATUS";
    /**
     * Carries the id of the playlist that was loaded, expanded or failed.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.galribex.azanaudiomp3.PlaylistManager.extra.PLAYLIST_ID";

    // Maximum age in milliseconds of a loaded playlist file.
    // 0 or less accepts any age (will never return <STALE>)
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galribex.azanaudiomp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Resource ids of the string arrays used to expand the playlist
    private static final String EXTRA_FILES_RES_ID = "com.galribex.azanaudiomp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galribex.azanaudiomp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galribex.azanaudiomp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galribex.azanaudiomp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read together with EXTRA_FILENAME to save the expanded playlist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galribex.azanaudiomp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default time to live for a playlist: 1 day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L /* ms */;

    // -- Actions which the activity can use to invoke the service

    // Load the requested filename
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Save the current playlist to the given filename
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Expand the current playlist with the tracks from the given resource arrays
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Cancel all operations
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // -- Broadcasts which the service can send back

    // Error broadcast
    // extra.STATUS is valid
    // extra.FILENAME may be valid
    // extra.PLAYLIST_ID may be valid
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // A valid playlist was loaded in currentPlaylist
    // extra.PLAYLIST_ID is valid
    // extra.FILENAME is valid
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // A playlist was expanded
    // extra.PLAYLIST_ID is valid
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // A playlist was saved
    // extra.FILENAME is valid
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // No playlist could be loaded from the file
    // extra.STATUS is valid
    // extra.FILENAME is valid
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
}
