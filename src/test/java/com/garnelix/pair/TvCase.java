package com.garnelix.pair;

import com.garnelix.pair.stubs.TvUsbManager;
import com.garnelix.pair.stubs.Tv;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app on the TV stand-in; the activity's endless threads are stopped after each test so
 * that they can't reach the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TvCase {
    static final String STEP2_TITLE = "请将另一只OnePres\n插在发送端";
    static final String STEP3_TITLE = "请按压发送端的\nOnePres开始投屏";

    Tv tv;

    Tv start(String brand) {
        tv = new Tv().start(brand);
        return tv;
    }

    void waitFor(String what, BooleanSupplier done) {
        // Fails with the name of the awaited state if it has not come within 15 s.
        assertTrue(what, tv.runUntil(done, 15000));
    }

    String title() {
        return tv.text(R.id.tv_title);
    }

    /** Plugs the dongle in and allows USB access: the app is on step 2. */
    void connect() {
        tv.plug();
        // The permission request comes from the app's search thread, so it is awaited before being
        // answered.
        waitFor("permission asked", TvUsbManager::isPermissionPending);
        TvUsbManager.answerPermission(true);
        waitFor("step 2", () -> STEP2_TITLE.equals(title()));
    }

    /** Connects and pairs the sender's dongle: the app is on step 3. */
    void pair(String name, int v1) {
        connect();
        tv.dongle.pair(name, v1, 0);
        waitFor("step 3", () -> STEP3_TITLE.equals(title()));
    }

    /** A dongle command whose bytes 8-9 hold length. */
    static byte[] command(int group, int length, int... action) {
        // Header 22 22 33 44, the group in bytes 4 and 5, the length little-endian in bytes 8-9,
        // the action from byte 16, padded to 1024 bytes. A length of 1009 is stored as f1 03.
        byte[] packet = {0x22, 0x22, 0x33, 0x44, (byte) group, (byte) group, 0, 0, (byte) length, (byte) (length >> 8)};
        packet = java.util.Arrays.copyOf(packet, 1024);
        for (int i = 0; i < action.length; i++) {
            packet[16 + i] = (byte) action[i];
        }
        return packet;
    }

    void share() {
        tv.dongle.sendShareStart();
        // The reader thread hides the steps after the play surface is shown.
        waitFor("sharing", () -> tv.shown(R.id.play_surface) && !tv.shown(R.id.ll_step));
    }

    @After
    public void end() {
        if (tv == null) {
            return;
        }
        // These threads loop forever, so they are stopped by name to keep them out of the next
        // test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("FindDeviceThread|DecodeThread|AACDecodeThread")) {
                thread.stop();
            }
        }
        try {
            // Unregistering a receiver that is already gone throws IllegalArgumentException.
            tv.activity.unregisterReceiver(tv.activity.mUsbplugReceiver);
            tv.activity.unregisterReceiver(ReflectionHelpers.getField(tv.activity, "mUsbReceiver"));
        } catch (IllegalArgumentException alreadyUnregistered) {
            // Back did it
        }
        USBHidHelper.getInstance().doStop();
        tv.dongle.disconnect();
        // Clears the singleton, so the next test builds a fresh helper.
        ReflectionHelpers.setStaticField(USBHidHelper.class, "usbHidHelper", null);
        // Drops queued messages, which would otherwise run during a later test.
        tv.activity.handler.removeCallbacksAndMessages(null);
        tv.activity.stateHandler.removeCallbacksAndMessages(null);
        tv = null;
    }
}
