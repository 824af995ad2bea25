package com.galribex.azanaudiomp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist on a MediaPlayer. Screens bind to it to read its state and
 * hand it their playlist, and drive it with the start actions returned by get*Action(). Every
 * change is announced with a local broadcast, and while a track plays the service runs in the
 * foreground with a notification showing the now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Constant names go out with STATE_CHANGED and are saved with the playlist, and both are
     * parsed back with valueOf, so they must not change.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_START = "com.galribex.azanaudiomp3.audio.action.START";
    private static final String ACTION_PLAY = "com.galribex.azanaudiomp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galribex.azanaudiomp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galribex.azanaudiomp3.audio.action.STOP";
    private static final String ACTION_NEXT = "com.galribex.azanaudiomp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.galribex.azanaudiomp3.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.galribex.azanaudiomp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.galribex.azanaudiomp3.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.galribex.azanaudiomp3.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.galribex.azanaudiomp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galribex.azanaudiomp3.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.galribex.azanaudiomp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galribex.azanaudiomp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.galribex.azanaudiomp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.galribex.azanaudiomp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.galribex.azanaudiomp3.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.galribex.azanaudiomp3.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.galribex.azanaudiomp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.galribex.azanaudiomp3.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.galribex.azanaudiomp3.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service between onCreate and onDestroy. Only touched on the main thread, where the
     * playlist manager's notifications are posted.
     */
    private static AudioService runningService;

    /**
     * Position in milliseconds at which the next prepared track starts. It applies once and is
     * then reset to 0.
     */
    public int restorePosition;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;

    /**
     * A PLAY intent named a playlist the service did not hold. The service then waits for the
     * playlist manager to load it and plays the remembered track when it arrives, as long as
     * autoPlay stays set.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        runningService = this;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // NotificationChannel exists only from API 26; older versions ignore the builder's channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;

        if (runningService == this) {
            runningService = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // The player type is echoed in every STATE_CHANGED broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_START.equals(action)) {
            // nothing to do
        } else if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            if (playlistId != null) {
                // Sent after a download: the track is found again in the playlist with that id,
                // which is loaded first when the service holds another one.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                autoPlay = true;

                takePendingPlaylist(playlist);

                if (autoPlay) {
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            autoPlay = false;
                        }
                    }
                }
            } else {
                // -1 means no track was chosen yet, and the first one plays.
                play(index == -1 ? 0 : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                startTrack(playlist.getCurrentItem());
            }
        }

        // The service is not recreated after being killed, and start intents are not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist the playlist manager has just loaded to the running service. Called on the
     * manager's worker thread, so the hand-over is posted to the main thread.
     */
    public static void notifyPlaylistLoaded(Playlist playlist) {
        postToRunningService(playlist);
    }

    /**
     * Same as notifyPlaylistLoaded, for a playlist the manager has expanded.
     */
    public static void notifyPlaylistExpanded(Playlist playlist) {
        postToRunningService(playlist);
    }

    private static void postToRunningService(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.takePendingPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes the playlist a PLAY intent waits for and plays the remembered track. Any other
     * playlist, or one in which the track can't be found (such as a playlist that has no tracks
     * yet), is ignored and the service keeps waiting.
     */
    private void takePendingPlaylist(Playlist loadedPlaylist) {
        if (!autoPlay || loadedPlaylist == null || !pendingPlaylistId.equals(loadedPlaylist.id)) {
            return;
        }

        // The index is checked against the title the track had when the request was made.
        // Example: a request for index 2 titled "Fajr" plays index 4 when the playlist now has
        // "Fajr" there.
        int index = pendingTrackIndex;
        if (pendingTitle != null) {
            AudioItem item = loadedPlaylist.getItem(index);
            if (item == null || !pendingTitle.equals(item.title)) {
                index = -1;
                int trackCount = loadedPlaylist.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    item = loadedPlaylist.getItem(i);
                    if (item != null && pendingTitle.equals(item.title)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (!loadedPlaylist.isValidIndex(index)) {
            return;
        }

        autoPlay = false;
        pendingPlaylistId = null;

        setPlaylist(loadedPlaylist);
        playlist.setCurrentIndex(index);
        startTrack(playlist.getCurrentItem());
    }

    /**
     * A paused track resumes when it is asked for again; any other track starts from
     * restorePosition.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (playerState == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setPlayerState(PlayerState.Playing);
            return;
        }

        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    /**
     * Opens the item and prepares it asynchronously; onPrepared starts it. A bundled track opens
     * from the assets relative to the playlist folder, any other track from its URL.
     */
    private void startTrack(AudioItem item) {
        currentItem = item;
        prepared = false;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }

        setPlayerState(PlayerState.Preparing);

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);

        intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);

        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder. Example: folder "music" and url
                // "a.mp3" open "music/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.url);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            stopWithError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (restorePosition > 0) {
            mp.seekTo(restorePosition);
        }
        restorePosition = 0;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * The playlist decides what follows by its order and repeat mode; at the end of it playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopWithError();
        // Handled, so onCompletion is not called as well.
        return true;
    }

    /**
     * STATE_CHANGED (Stopped) goes out before ERROR, so the message is the title the screen
     * shows last.
     */
    private void stopWithError() {
        stop();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    /**
     * The playlist keeps its current index. A service that is still bound lives on until it is
     * unbound.
     */
    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        setPlayerState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Records the state in the playlist too, moves the service in and out of the foreground, and
     * broadcasts STATE_CHANGED.
     */
    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }

        switch (state) {
            case Playing:
                // Also refreshes the notification text when the track changed.
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Paused:
                stopForeground(false);
                break;
            case Stopped:
                stopForeground(true);
                break;
            default:
                break;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A tap opens the playlist screen with fromNotification, so it does not auto-play.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio75084.class);
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Playback goes on with the current track; the new playlist decides what follows it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playerState;
        }
    }

    /**
     * false drops a PLAY request that is waiting for its playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * null until the first track was started.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * True when the current track plays from a remote URL.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Ignored while no track is prepared.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
