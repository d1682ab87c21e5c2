package com.zentedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaApi;

/**
 * The host's part, which Robolectric leaves undone, for the tests and the Launcher: the media API
 * stand-in, the device's ANDROID_ID, running the main looper while a reply comes, and opening or
 * stopping what a tap started or stopped.
 */
class Host {
    static MediaApi api;
    static ServiceController<AudioService> audio;
    static MediaPlayer player;
    /** The statuses that the running AudioService sent to its registered client. */
    static List<Integer> statuses;

    /** Starts the stand-in in stubs/ once, on a free port, and points the app at it. */
    static MediaApi api() throws IOException {
        if (api == null) {
            api = new MediaApi(0, Paths.get("stubs/media-api.properties"));
            System.setProperty("api.url", "http://127.0.0.1:" + api.server.getAddress().getPort() + "/");
        }
        return api;
    }

    /** Before a test: the stand-in runs, the device has this id, and no listening session is kept. */
    static MediaApi prepare(String deviceId) throws IOException {
        deviceId(deviceId);
        Util.server_id = "0";
        return api();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void deviceId(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper, as a device does, until done holds or millis have passed. */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Taps a button of MainActivity and waits for the reply; then stops the AudioService that the tap
     * stopped, and opens the activity or starts the service that it started. Returns what was started.
     */
    static Intent tap(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> dialog == null || !dialog.isShowing(), 10000);
        if (shadowOf(app()).getNextStoppedService() != null) stopAudio();
        Intent started = shadowOf(app()).getNextStartedActivity();
        if (started != null) {
            Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup();
        } else if ((started = shadowOf(app()).getNextStartedService()) != null) {
            // a device plays whatever address the API gave; Robolectric's player is told of it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(started.getStringExtra("url"))),
                    new ShadowMediaPlayer.MediaInfo());
            startAudio(started);
        }
        return started;
    }

    /** Creates AudioService, binds a client that registers, and gives the service its start command. */
    static AudioService startAudio(Intent intent) throws RemoteException {
        // a device's player throws on a call in the wrong state, as MediaPlayer's documentation says
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        audio = Robolectric.buildService(AudioService.class, intent).create();
        List<Integer> got = new ArrayList<>();
        statuses = got;
        Message register = Message.obtain(null, AudioService.MSG_REGISTER_CLIENT);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> got.add(msg.arg1)));
        send(register);
        audio.startCommand(0, 1);
        running(true);
        return audio.get();
    }

    static void send(Message msg) throws RemoteException {
        new Messenger(audio.get().onBind(null)).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void stopAudio() {
        if (audio != null) audio.destroy();
        audio = null;
        running(false);
    }

    /** Lists AudioService as running, or nothing, as ActivityManager.getRunningServices. */
    static void running(boolean yes) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), AudioService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(yes ? List.of(info) : List.of());
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
