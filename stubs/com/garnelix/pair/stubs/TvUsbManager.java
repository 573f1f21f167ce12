package com.garnelix.pair.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Plays the TV's USB service and its permission dialog: plugging and pulling out the OnePres
 * stand-in, and keeping the app's permission request until the person at the TV answers it.
 */
@Implements(UsbManager.class)
public class TvUsbManager extends ShadowUsbManager {
    static volatile OnePresDongle plugged;
    private static PendingIntent pendingPermission;
    private static UsbDevice pendingDevice;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Only the latest request is kept, and no dialog shows; nothing is answered until
        // answerPermission.
        pendingDevice = device;
        pendingPermission = pi;
    }

    /** No dongle plugged and no dialog open, as when the TV starts. */
    public static void reset() {
        ShadowUsbManager.reset();
        plugged = null;
        pendingPermission = null;
        pendingDevice = null;
    }

    public static boolean isPermissionPending() {
        return pendingPermission != null;
    }

    private static TvUsbManager service() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    public static void plug(OnePresDongle dongle) {
        plugged = dongle;
        service().addOrUpdateUsbDevice(dongle.device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, dongle.device);
    }

    /** The dongle is gone: the system drops its permission and tells the app. */
    public static void unplug() {
        OnePresDongle dongle = plugged;
        if (dongle != null) {
            service().removeUsbDevice(dongle.device);
            service().revokePermission(dongle.device, RuntimeEnvironment.getApplication().getPackageName());
            plugged = null;
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, dongle.device);
        }
    }

    /** Answers the pending permission request as the dialog does; false when none is pending. */
    public static boolean answerPermission(boolean granted) {
        PendingIntent pi = pendingPermission;
        if (pi == null) {
            return false;
        }
        pendingPermission = null;
        if (granted) {
            service().grantPermission(pendingDevice);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, pendingDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
        return true;
    }

    private static void broadcast(String action, UsbDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
