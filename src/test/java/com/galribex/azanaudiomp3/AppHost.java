package com.galribex.azanaudiomp3;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app and Robolectric leaves to the caller: it creates the
 * services, hands AudioService's binder to whoever binds it, delivers started intents, and tells
 * the media player the bundled files' durations.
 */
final class AppHost {

    static final String FOLDER = "Audio75084/playlist_505140_504518_75084";
    /** Durations in ms of the bundled files, in the order of R.array.Audio75084_track_files. */
    static final int[] DURATIONS = {2000, 3000, 1500};

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // The support library's broadcast manager would outlive Robolectric's application of one test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A bundled file opens at its own offset inside the package, which names it for the player.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        String[] files = app.getResources().getStringArray(R.array.Audio75084_track_files);
        for (int i = 0; i < files.length; i++) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + files[i])) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.galribex.azanaudiomp3", Audio75084.class.getName());
    }

    /** Starts the screen as the launcher does and delivers what it starts. */
    ActivityController<Audio75084> launch(Intent intent) {
        ActivityController<Audio75084> controller = Robolectric.buildActivity(Audio75084.class, intent).setup();
        deliver();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Hands every intent started so far to its service, then runs the main looper. */
    void deliver() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = serviceClassOf(intent);
            service(serviceClass);
            services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<? extends Service> serviceClassOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
