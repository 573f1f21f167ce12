/*
 * Runs USBHidHelper's blocking read loop on its own high-priority thread, handing it the listener
 * and UsbManager given at construction; run() returns only after the loop ends.
 */
package com.garnelix.pair;

import android.hardware.usb.UsbManager;

public class ReadBufferThread extends Thread {

    private USBHidHelper.USBMessageListener usbMessageListener;
    private UsbManager usbManager;


    public ReadBufferThread() {
        super("ReadBufferThread");
    }

    /**
     * This constructor does not pass a name to super, so the thread keeps the default Thread name.
     */
    public ReadBufferThread(USBHidHelper.USBMessageListener usbMessageListener, UsbManager usbManager) {

        this.usbManager = usbManager;
        this.usbMessageListener = usbMessageListener;
    }

    @Override
    public void run() {
        super.run();
        // Raises both the Linux scheduling priority and the Java thread priority before entering
        // the read loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        setPriority(Thread.MAX_PRIORITY);
        USBHidHelper.getInstance().readBuffer(usbMessageListener, usbManager);
    }

}
