package com.garnelix.pair.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Plays the TV's USB host for one connection, which Robolectric's shadow hands to nobody: when
 * the app claims the interface, the plugged OnePres stand-in is wired to it; once the dongle is
 * pulled out, a pending read ends and requestWait returns null, as the host's does.
 */
@Implements(UsbDeviceConnection.class)
public class TvUsbConnection extends ShadowUsbDeviceConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        OnePresDongle dongle = TvUsbManager.plugged;
        if (claimed && dongle != null) {
            dongle.connect(this);
        }
        return claimed;
    }

    @Implementation
    protected UsbRequest requestWait() {
        OnePresDongle dongle = TvUsbManager.plugged;
        return dongle != null && dongle.isLinked(this) ? super.requestWait() : null;
    }

    /** Ends the read that the app has queued on the connection, if any. */
    static void endPendingRead(ShadowUsbDeviceConnection connection) {
        // Robolectric's private fields are read by name, so renaming them in Robolectric breaks
        // this.
        Object listener = ReflectionHelpers.getField(connection, "dataListener");
        if (listener == null) {
            return;
        }
        UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
        OutputStream pipe = ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream");
        try {
            pipe.close();
        } catch (IOException e) {
            // already ended
        }
    }
}
