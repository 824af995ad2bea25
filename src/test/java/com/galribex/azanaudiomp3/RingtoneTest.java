/*
 * Drives the Audio75084 screen's context menu under Robolectric to set a bundled track as
 * ringtone, notification or alarm sound. A test launches the screen, picks a row's entry with
 * choose, answers any dialog or permission request, then takes the SetRingtoneService start the
 * screen recorded and runs it in place with runService. The service reports through local
 * broadcasts that setUp collects into results, and assertSet checks the copied file, its media
 * store row and the type's default sound. The main looper is idled after each step so posted work,
 * dialogs and broadcasts settle before the next check.
 */
package com.galribex.azanaudiomp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    // Context menu groups of Audio75084 (also its permission request codes)
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * Asset folder handed to the service as an extra; the first test also reads the source file
     * from it under src/main/assets.
     */
    private static final String FOLDER = "Audio75084/playlist_505140_504518_75084";
    /**
     * Prefix shared by the service's action and extra names, each formed by appending a suffix
     * such as RINGTONE_SET or AUDIO_ITEM.
     */
    private static final String SERVICE = "com.galribex.azanaudiomp3.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast from the service in order of arrival; assertSet reads the last one.
     */
    private final List<Intent> results = new ArrayList<>();
    private Audio75084 activity;
    /**
     * Set by runService; its content resolver records the media store inserts that lastInsert
     * reads.
     */
    private SetRingtoneService service;

    @Before
    public void setUp() {
        new AppHost();
        // Robolectric's media store refuses file paths, as Android does for apps targeting 30 and
        // later; this app targets 28, so the resolver records the rows instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // By default storage counts as mounted and WRITE_EXTERNAL_STORAGE as granted; single tests
        // change either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // One filter takes both outcomes of the service, success and error.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter must hold every category an intent names, so the default category is added in
        // case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachEntryMakesTheBundledTrackTheDefaultOfItsType() throws Exception {
        // Row 1 holds the bundled track; each choice records a service start that the test then
        // runs by hand.
        launch();
        choose(1, RINGTONE);
        runService(started());
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE);
        choose(1, NOTIFICATION);
        runService(started());
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        choose(1, ALARM);
        runService(started());
        // The alarm copy is compared byte for byte with the asset, so the copy is unchanged.
        File copy = assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "azan_madinah.mp3")),
                Files.readAllBytes(copy.toPath()));
        // The media row takes the track's display title and the MP3 MIME type.
        assertEquals("Azan Madinah", lastInsert().getContentValues().getAsString(TITLE));
        assertEquals("audio/mpeg", lastInsert().getContentValues().getAsString(MIME_TYPE));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenForThisApp() throws Exception {
        // With write-settings access refused through AppOps, choosing an entry shows the request
        // dialog instead of starting the service.
        writeSettings(false);
        launch();
        choose(1, NOTIFICATION);
        assertEquals(app.getString(R.string.write_settings_permission_request), message());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system screen for that access, addressed to this app by a
        // package URI.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.galribex.azanaudiomp3", settings.getDataString());

        // Back without access, after the negative button, after cancelling: nothing is set and
        // a later return with access finds no request pending.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNothingPendingOnReturnWithAccess(settings);
        choose(1, NOTIFICATION);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNothingPendingOnReturnWithAccess(settings);
        choose(1, NOTIFICATION);
        // Cancelling closes the dialog without any button being pressed.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNothingPendingOnReturnWithAccess(settings);

        // Back with access: on to the (granted) storage permission, and the sound is set.
        choose(1, NOTIFICATION);
        click(DialogInterface.BUTTON_POSITIVE);
        // Access is switched on before the result is delivered so the screen finds it granted on
        // return.
        writeSettings(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        runService(started());
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
    }

    /**
     * A return with access that starts nothing shows the earlier request was dropped; access is
     * then refused again so the next choice shows the dialog.
     */
    private void assertNothingPendingOnReturnWithAccess(Intent settings) {
        writeSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(started());
        writeSettings(false);
    }

    @Test
    public void storagePermissionIsRequestedWithARationaleAfterARefusal() throws Exception {
        // Storage permission is refused and no rationale is due yet, so the first choice requests
        // it directly with no dialog.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        choose(2, ALARM);
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial starts no service.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNull(started());

        // Once a rationale is due, the next choice first explains in a dialog; its positive button
        // leads on to the request, answered here with a grant.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, ALARM);
        assertEquals(app.getString(R.string.file_save_permission_request), message());
        click(DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        runService(started());
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);
    }

    @Test
    public void liveStreamNoSharedStorageAndNoTelephonyEachGiveTheirMessage() {
        launch();
        // With storage removed, the choice ends in a toast naming the sound type and no service
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, NOTIFICATION);
        assertEquals("No shared storage to save the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without telephony the row's menu drops the ringtone entry.
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1, RINGTONE));
        // A hand-made item of the ringtone group still reaches onContextItemSelected and is
        // answered with the wifi message.
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(RINGTONE);
        activity.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // A one-track stream playlist is made current and the loaded broadcast sent, so the screen
        // picks it up and the stream becomes row 0.
        Audio75084_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"http://127.0.0.1/live"},
                new String[]{"Radio"}, new String[]{""}, new String[]{"stream"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        choose(0, ALARM);
        // Choosing alarm for a live stream gives a toast and starts nothing.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void aTrackThatCannotBeCopiedSetsNothingAndReportsAnError() {
        AudioItem item = new AudioItem();
        // An asset name absent from the folder, given straight to the service with no screen
        // involved.
        item.url = "missing.mp3";
        item.trackType = AudioItem.TrackType.ASSET;
        runService(item, TYPE_ALARM);
        // Exactly one broadcast arrives, an error with a message; no media row is written and the
        // alarm default stays unset.
        assertEquals(1, results.size());
        assertEquals(SERVICE + "ERROR", results.get(0).getAction());
        assertNotNull(results.get(0).getStringExtra("com.galribex.azanaudiomp3.extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    private void launch() {
        // A MAIN and LAUNCHER intent naming the screen's class, as the home screen would send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.galribex.azanaudiomp3", Audio75084.class.getName());
        // setup takes the activity through create to visible; idling afterwards finishes work
        // posted during the launch.
        activity = Robolectric.buildActivity(Audio75084.class, launcher).setup().get();
        idle();
    }

    /** The row's context menu entry of the group, or null when the menu does not offer it. */
    private MenuItem entry(int row, int group) {
        // A fresh menu is filled by the row view itself, as a long press would; row is a child
        // position, so only rows on screen can be asked for.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Selects the entry as a tap would, then idles so dialogs, toasts and service starts are in
     * place before the caller checks.
     */
    private void choose(int row, int group) {
        activity.onContextItemSelected(entry(row, group));
        idle();
    }

    /** The system's answer to the screen's pending permission request. */
    private void answerPermissionRequest(int grant) {
        // The keys are the ones the platform's permission request uses for names and grant
        // results, so the activity passes this answer to its permission result callback.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
        // The request was recorded as an activity started for result; answering that same intent
        // routes the answer back to it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer);
        idle();
    }

    private void writeSettings(boolean allowed) {
        // Write-settings access is looked up through AppOps for this app's uid and package;
        // MODE_ERRORED means refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses a button of the latest dialog and idles so its handler's effects are visible.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The screen's next start of SetRingtoneService (player service starts skipped), or null. */
    private Intent started() {
        // Each call takes services off the queue, so starts it skips or returns are gone for the
        // next call; the recursion ends on an empty queue.
        Intent intent = shadowOf(activity).getNextStartedService();
        return intent == null || intent.getComponent().getClassName().endsWith("SetRingtoneService") ? intent : started();
    }

    private void runService(AudioItem item, int type) {
        // The item, the asset folder and the RingtoneManager type go under the service's extra
        // names.
        runService(new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", FOLDER).putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    private void runService(Intent intent) {
        // onHandleIntent is called directly, so the work runs on the test thread; idling then
        // delivers the service's local broadcasts into results.
        service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private InsertStatement lastInsert() {
        List<InsertStatement> inserts = shadowOf(service.getContentResolver()).getInsertStatements();
        // The most recent insert; with no inserts at all this throws an index error.
        return inserts.get(inserts.size() - 1);
    }

    /**
     * The copy is in the type's shared folder, the media store lists it with the type's flag and
     * the type's default points at that row.
     */
    private File assertSet(int type, String directory, String flag) {
        // The last broadcast must be the success action.
        assertEquals(SERVICE + "RINGTONE_SET", results.get(results.size() - 1).getAction());
        ContentValues row = lastInsert().getContentValues();
        // The DATA column holds the copy's file path.
        File copy = new File(row.getAsString(DATA));
        assertTrue(copy.isFile());
        // The copy sits directly in the type's public folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), copy.getParentFile());
        assertTrue(row.getAsBoolean(flag));
        String stored = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
        // The default must be the inserted collection URI plus one more path segment; the stored
        // value is the assertion message.
        assertTrue(stored, stored.startsWith(lastInsert().getUri() + "/"));
        return copy;
    }
}
