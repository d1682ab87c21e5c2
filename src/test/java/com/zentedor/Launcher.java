/*
 * For each name in -Dtaps, it reuses MainActivity unless it is missing or finishing, taps the
 * mapped button through Host.tap, and prints one line. That line gives what was stopped, what was
 * opened or started with its data, action and extras, and any snackbar or toast. After a tap that
 * starts AudioService, it also waits for the first listening report before going on.
 */
package com.zentedor;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Set;

/**
 * The app's start on this machine: opens MainActivity in Robolectric, its host, and taps the buttons
 * named in -Dtaps (high, low, audio) in order, against the media API at -Dapi.url. The plain test run
 * leaves it out; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final Map<String, Integer> BUTTONS = Map.of(
            "high", R.id.btn_watch_high, "low", R.id.btn_watch_low, "audio", R.id.btn_listen_audio);

    @Test
    public void start() throws Exception {
        Host.deviceId("5d1e7c3a9b2f4e60");
        MainActivity main = null;
        for (String name : System.getProperty("taps", "high,low,audio,audio").split(",")) {
            // A watch tap finishes MainActivity, so the next tap needs a new one.
            if (main == null || main.isFinishing()) main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Read before the tap, so a service gone afterwards shows that this tap stopped it.
            boolean listening = Host.audio != null;
            Intent started = Host.tap(main, BUTTONS.get(name));
            StringBuilder line = new StringBuilder("tap " + name + ":");
            if (listening && Host.audio == null) line.append(" stopped AudioService");
            if (started != null) {
                // The short name is relative to the app's package and starts with a dot, so
                // ".AudioService" becomes "AudioService" and ".exoplayer.PlayerActivity" becomes
                // "exoplayer.PlayerActivity".
                String component = started.getComponent().getShortClassName().substring(1);
                line.append(component.equals("AudioService") ? " started " : " opened ").append(component);
                if (started.getData() != null) line.append(" data=").append(started.getDataString());
                if (started.getAction() != null) line.append(" action=").append(started.getAction());
                Bundle extras = started.getExtras();
                // getExtras is null when the intent has no extras, so an empty set is used
                // instead.
                for (String key : extras == null ? Set.<String>of() : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            String snackbar = Host.snackbar(main), toast = ShadowToast.getTextOfLatestToast();
            if (snackbar != null) line.append(" snackbar: ").append(snackbar);
            if (toast != null) line.append(" toast: ").append(toast);
            // Cleared so that a toast is printed only on the line of the tap that showed it.
            ShadowToast.reset();
            System.out.println(line);
            // Only a service started by this tap is reported; one that was already listening was
            // handled on an earlier line.
            if (Host.audio != null && !listening) {
                // the first listening report goes 1 s after the start command
                Host.waitFor(() -> !"0".equals(Util.server_id), 3000);
                System.out.println("  AudioService status " + (Host.statuses.isEmpty() ? "none sent"
                        : Host.statuses.get(Host.statuses.size() - 1)) + ", server_id " + Util.server_id);
            }
        }
        // Stops any service that the last tap left running.
        Host.stopAudio();
    }
}
