/*
 * Tests the USB side. The app finds the plugged device and asks for permission, and goes on
 * without asking when permission is already held. On step two it polls the dongle's status, and
 * after a denial it asks again. Unplugging returns it to step one, and packets whose length field
 * is 0 or above 1008 are ignored.
 */
package com.garnelix.pair;

import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.garnelix.pair.stubs.TvUsbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UsbTest extends TvCase {

    @Test
    public void findsThePluggedDongleAndAsksForPermission() {
        start("Android").plug();
        waitFor("permission asked", TvUsbManager::isPermissionPending);
        // The title stays on step one while permission is pending.
        assertEquals("请将OnePres插在电视上", title());
    }

    @Test
    public void goesOnWithoutAskingWhenPermissionIsHeld() {
        start("Android").plug();
        // Permission is granted through the USB manager's shadow, so the app finds it already held
        // and moves on with no request pending.
        ReflectionHelpers.callInstanceMethod(
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)),
                "grantPermission", ClassParameter.from(UsbDevice.class, tv.dongle.device));
        waitFor("step 2", () -> STEP2_TITLE.equals(title()));
        assertFalse(TvUsbManager.isPermissionPending());
    }

    @Test
    public void grantShowsStepTwoAndPollsTheStatus() {
        start("Android");
        connect();
        assertEquals("step2", tv.image(R.id.iv_step));
        assertTrue(tv.shown(R.id.ll_step2) && tv.shown(R.id.gif_animation2) && !tv.shown(R.id.gif_animation1));
        assertEquals(Color.GRAY, ((TextView) tv.activity.findViewById(R.id.tv_step1)).getCurrentTextColor());
        tv.dongle.takeReceived();
        // 3.5 seconds on step two must bring at least three status requests; the pattern takes 3
        // to 9 or any number of two or more digits.
        tv.run(3500);
        assertTrue(tv.dongle.takeReceived().matches("status requests ([3-9]|\\d\\d+),.*"));
    }

    @Test
    public void denialShowsToastAndAsksAgain() {
        start("Android").plug();
        waitFor("permission asked", TvUsbManager::isPermissionPending);
        // After a denial the app shows a toast and asks again at once, staying on step one.
        TvUsbManager.answerPermission(false);
        waitFor("asked again", TvUsbManager::isPermissionPending);
        assertEquals("无法获得USB试用权限，请手动授权", ShadowToast.getTextOfLatestToast());
        assertEquals("请将OnePres插在电视上", title());
    }

    @Test
    public void unplugReturnsToStepOneAndPlugSearchesAgain() {
        start("Android");
        pair("Office", 0);
        tv.unplug();
        waitFor("step 1", () -> "请将OnePres插在电视上".equals(title()));
        assertEquals("step1", tv.image(R.id.iv_step));
        assertTrue(tv.shown(R.id.gif_animation1) && !tv.shown(R.id.gif_animation3));
        // Unplugging also stops the USB helper's read loop.
        assertFalse((Boolean) ReflectionHelpers.getField(USBHidHelper.getInstance(), "isRead"));

        tv.plug();
        waitFor("permission asked again", TvUsbManager::isPermissionPending);
        TvUsbManager.answerPermission(true);
        waitFor("step 2 again", () -> STEP2_TITLE.equals(title()));
        // The dongle is still paired, so after permission the app passes step two and reaches step
        // three with no new pair call.
        waitFor("step 3 again", () -> STEP3_TITLE.equals(title()));
    }

    @Test
    public void packetsWhoseLengthIsZeroOrOver1008AreIgnored() {
        start("Android");
        pair("Office", 0);
        // Error commands with length 0 and 1009 must be dropped; had either been handled, the
        // error banner would show.
        tv.dongle.send(command(0xaa, 0, 1));
        tv.dongle.send(command(0xaa, 1009, 1));
        // Sharing starts after both packets were queued, so by the check below they have been read
        // past rather than still waiting.
        share();
        assertFalse(tv.shown(R.id.ll_error));
        // The same error with the largest allowed length, 1008, is handled and brings the banner.
        tv.dongle.send(command(0xaa, 1008, 1));
        waitFor("error banner", () -> tv.shown(R.id.ll_error));
    }
}
