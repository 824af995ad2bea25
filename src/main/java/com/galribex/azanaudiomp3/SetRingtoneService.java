package com.galribex.azanaudiomp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied into
 * the shared storage folder for its type (Ringtones, Notifications or Alarms), entered in the media
 * store with the matching flag and set as the default for that type.
 *
 * <p>
 * Success is broadcast locally as RINGTONE_SET; a failure at any step as ERROR carrying a message.
 * The caller has already checked storage, permissions, telephony and that the track is not a live
 * stream.
 * </p>
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.galribex.azanaudiomp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.galribex.azanaudiomp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.galribex.azanaudiomp3.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.galribex.azanaudiomp3.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.galribex.azanaudiomp3.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.galribex.azanaudiomp3.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            // SecurityException: the media store or the settings refused the write.
            e.printStackTrace();
            broadcastError(e.getMessage());
            return;
        }

        Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
    }

    /**
     * Copies the track into the shared folder for the type under the last segment of its URL.
     * An asset opens relative to the playlist folder (folder "music" and url "a.mp3" open
     * "music/a.mp3"; a null or empty folder uses the url as is); a remote track is read from its
     * URL. An existing copy of the same name is overwritten.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }

        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        dir.mkdirs();
        File file = new File(dir, fileName);

        InputStream in;
        if (item.isRemote()) {
            in = new URL(item.url).openStream();
        } else {
            String path = item.url;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        }

        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Enters the copy in the media store with the flag of its type. The store keeps one row per
     * path, so a row left by an earlier copy to the same path is updated instead.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();

        String title = item.title;
        if (title == null || title.isEmpty()) {
            title = file.getName();
        }

        // Unknown extensions are taken as MP3.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                break;
            default:
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                break;
        }

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
            cursor.close();
        }

        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Unable to add " + path + " to the media store");
            }
        }
        return uri;
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcastError(String message) {
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
