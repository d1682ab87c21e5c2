/*
 * Checks that Util reads the device id from ANDROID_ID once and then keeps it in the
 * "ENUMERATOR_PREFERENCES" file, and that strings and objects written there read back.
 */
package com.zentedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    final Context context = Host.app();

    @Test
    public void deviceIdIsReadOnceAndKeptInThePreferences() {
        Host.deviceId("first-id");
        assertEquals("first-id", Util.getDeviceId(context));
        Host.deviceId("second-id");
        // A later change of ANDROID_ID is ignored, because the stored id is returned.
        assertEquals("first-id", Util.getDeviceId(context));
        assertEquals("first-id", context.getSharedPreferences("ENUMERATOR_PREFERENCES", 0).getString("device_id", null));
    }

    @Test
    public void storedStringsAndObjectsReadBack() {
        Util.writeString(context, "quality", Util.HIGH);
        assertEquals(Util.HIGH, Util.readString(context, "quality", ""));
        Util.writeObject(context, "volumes", new int[] {3, 7});
        assertArrayEquals(new int[] {3, 7}, Util.readObject(int[].class, context, "volumes", null));
        // A key never written returns the given default, here null.
        assertNull(Util.readObject(int[].class, context, "missing", null));
    }
}
