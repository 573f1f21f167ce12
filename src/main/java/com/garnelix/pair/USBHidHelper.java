/*
 * Talks to one USB device through a lazily created singleton that holds its interface, endpoints
 * and connection. The expected order is findPair to choose the device and endpoints,
 * adjustPermission to check or request access, then readBuffer on a worker thread, which opens the
 * connection and loops. writeBuffer sends on the connection that readBuffer opened. doStop ends
 * the loop, after which readBuffer releases everything. Incoming packets are dispatched by their
 * first two bytes to the listener as audio, video or command data.
 */
package com.garnelix.pair;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class USBHidHelper {

    private static USBHidHelper usbHidHelper;

    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;

    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * Written by doStop on another thread and read by the loop each pass; the loop only rechecks
     * it after requestWait returns, so stopping takes effect once the current read completes.
     */
    private volatile boolean isRead = false;

    private USBHidHelper() {

    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }


    /**
     * The first call creates the instance and later calls return it, so the reader thread and the
     * caller share one set of fields.
     */
    public static USBHidHelper getInstance() {
        if (usbHidHelper == null) {
            usbHidHelper = new USBHidHelper();
        }
        return usbHidHelper;
    }


    /**
     * Takes the first attached device with vendor 1133 and product 53506, using its interface 1
     * with endpoint 1 for output and endpoint 0 for input; readBuffer relies on these fields.
     */
    public boolean findPair(UsbManager usbManager) {

        HashMap<String, UsbDevice> devicesList = null;
        Iterator<UsbDevice> deviceIterator = null;

        // 寻找PAIR Dongles
        devicesList = usbManager.getDeviceList();
        deviceIterator = devicesList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice currentUsbDevice = deviceIterator.next();
            int vid = currentUsbDevice.getVendorId();
            int pid = currentUsbDevice.getProductId();
            if (1133 == vid && 53506 == pid) {
                this.usbDevice = currentUsbDevice;
                if (this.usbDevice == null)
                    return false;
                this.usbInterface = this.usbDevice.getInterface(1);
                outEndpoint = usbInterface.getEndpoint(1);
                inEndpoint = usbInterface.getEndpoint(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only if permission is already held; after a request it returns false, and the
     * grant arrives later through pendingIntent, so the caller must check again then.
     */
    public boolean adjustPermission(UsbManager usbManager, PendingIntent pendingIntent, Context context) {

        boolean hasPermission = usbManager.hasPermission(usbDevice);
        if (hasPermission)
            return true;
        try {
            usbManager.requestPermission(usbDevice, pendingIntent);
        } catch (Exception e) {
            Toast.makeText(context, "无法获得USB试用权限，请手动授权", Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * A bulk transfer on the out endpoint with a 20 ms timeout; bulkTransfer returns a negative
     * count on failure. Valid only after readBuffer has opened the connection.
     */
    public boolean writeBuffer(byte[] buffer, UsbManager usbManager) {
        return connection.bulkTransfer(outEndpoint, buffer,
                buffer.length, 20) >= 0;

    }

    ByteBuffer byteBuffers;
    byte[] readingDataA, readingDataV;
    /**
     * Both come from the header of the most recent accepted video packet.
     */
    private int frameCount;
    private int frameId;

    /**
     * Blocks until doStop clears isRead, then releases the request, the interface and the
     * connection. Each pass queues one async read of one max-size packet and waits for it, so only
     * one request is ever in flight.
     */
    public void readBuffer(USBMessageListener usbMessageListener, UsbManager usbManager) {
        isRead = true;
        testSpeed = true;
        // Request counts for five one-second windows, averaged as a speed test.
        int[] speeds = new int[5];
        int i = 0;//测速5次求均值
        long lastTime = System.currentTimeMillis();
        this.connection = usbManager.openDevice(usbDevice);
        this.connection.claimInterface(usbInterface, true);
        int inPacketSize = inEndpoint.getMaxPacketSize();

        byteBuffers = ByteBuffer.allocate(inPacketSize);
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(connection, inEndpoint);
        long timestamp1 = 0;
        int beginCount = 0;
        boolean hasLoseFrame = false;
        int count = 0;
        while (isRead) {

            byteBuffers.clear();
            usbRequest.queue(byteBuffers, inPacketSize);
            // Counts requests queued in the current one-second window.
            count++;
            // The first five windows fill speeds[0..4]; at the sixth boundary (i == 5) the total
            // is computed, one command is sent and testSpeed turns off. A total of 6000 means an
            // average of 1200 requests per second.
            if (System.currentTimeMillis() - lastTime>=1000) {
                long currentTime = System.currentTimeMillis();
                lastTime = currentTime;
                if (testSpeed) {
                    if (i < 5) {
                        speeds[i] = count;
                        i++;
                    } else if (i == 5) {
                        int total = 0;
                        for (int speed : speeds) {
                            total += speed;
                        }
                        if (total < 6000) {

                            // A zero-filled 1024-byte command with fixed header bytes and byte 16
                            // set, sent through writeBuffer.
                            byte[] data = new byte[1024];
                            data[0] = 0x22;
                            data[1] = 0x22;
                            data[2] = 0x33;
                            data[3] = 0x44;
                            data[4] = 0x00;
                            data[5] = 0x77;
                            data[8] += 1 % 256;
                            data[8] = (byte) (data[8] & 0xff);
                            data[9] += (1 / 256) % 256;
                            data[9] = (byte) (data[9] & 0Xff);
                            data[16] = 0x1e;
                            getInstance().writeBuffer(data, usbManager);
                            testSpeed = false;
                        } else {
                            byte[] data = new byte[1024];
                            data[0] = 0x22;
                            data[1] = 0x22;
                            data[2] = 0x33;
                            data[3] = 0x44;
                            data[4] = 0x00;
                            data[5] = 0x77;
                            data[8] += 1 % 256;
                            data[8] = (byte) (data[8] & 0xff);
                            data[9] += (1 / 256) % 256;
                            data[9] = (byte) (data[9] & 0Xff);
                            data[16] = 0x1e;
                            getInstance().writeBuffer(data, usbManager);
                            testSpeed = false;
                        }
                    }

                }
                count = 0;
            }

            // Blocks until some queued request on this connection completes; only a return of our
            // own request is parsed.
            final UsbRequest returnedRequest = connection.requestWait();

            if (returnedRequest == usbRequest) {

                // The backing array of the full packet, so offsets below index the raw packet.
                byte[] data = byteBuffers.array();

                // Data parse
                int tempLen = ((data[9] & 0xFF) << 8) + ((data[8] & 0xFF) << 0);

                // Payload starts at byte 16 and 16 + 1008 = 1024; packets with any other length
                // are dropped silently.
                if (tempLen > 0 && tempLen <= 1008) {
                    if (data[0] == 0x33 && data[1] == 0x22) {
                        readingDataA = new byte[tempLen];
                        // Little-endian 32-bit value from bytes 4 to 7; the masks undo sign
                        // extension, so byte 5 = (byte)0x80 becomes 0x8000 and not 0xFFFF8000.
                        int timestamp = (data[4] & 0xFF)
                                | ((data[5] << 8) & 0xFF00)
                                | ((data[6] << 16) & 0Xff0000)
                                | ((data[7] << 24) & 0XFF000000);
                        System.arraycopy(data, 16, readingDataA, 0, tempLen);
                        // A new array for each packet lets the listener keep it while byteBuffers
                        // is reused.
                        usbMessageListener.onAudio(readingDataA, timestamp);
                        readingDataA = null;
                    } else if (data[0] == 0x11 && data[1] == 0x22) {
                        // While hasLoseFrame is set, only packets with byte 3 equal to 0x13 get
                        // past here, so only they can clear it.
                        if (hasLoseFrame && data[3] != 0x13) { //如果丢帧导致了抛弃的情况，中间帧（非I帧）需要抛弃
                            Log.e("FrameLose", "抛弃丢帧导致的中间帧（非I帧）");
                        } else {
                            readingDataV = new byte[tempLen];
                            // frameCount comes from bytes 10 and 11, frameId from bytes 12 and 13,
                            // both little-endian.
                            frameCount = ((data[11] & 0xFF) << 8)
                                    + ((data[10] & 0xFF) << 0);
                            frameId = ((data[13] & 0xFF) << 8)
                                    + ((data[12] & 0xFF) << 0);
                            int timestamp = (data[4] & 0xFF)
                                    | ((data[5] << 8) & 0xFF00)
                                    | ((data[6] << 16) & 0Xff0000)
                                    | ((data[7] << 24) & 0XFF000000);
                            // frameId 1 starts a new group: its timestamp is remembered and the
                            // counter restarts.
                            if (frameId == 1) {
                                timestamp1 = timestamp;
                                beginCount = 0;
                            }
                            // beginCount should equal frameId for each packet of the group. For
                            // ids 1, 2, 4, the count is 3 at id 4, so the loss is logged, the
                            // count jumps to 4 and hasLoseFrame is set. Packets with another
                            // timestamp skip this check and keep the previous flag.
                            if (timestamp1 == timestamp) {
                                beginCount++;
                                if (beginCount != frameId) {
                                    Log.e("FrameLose", "loss frame id :" + timestamp + "  frame_id:"+ frameId + "  send count:"+ beginCount + "  frame count" + frameCount + "\n");
                                    beginCount = frameId;
                                    hasLoseFrame = true;
                                } else {
                                    hasLoseFrame = false;
                                }
                            }

                            System.arraycopy(data, 16, readingDataV, 0, tempLen);
                            // isFullFrame is true for the packet whose frameId equals frameCount.
                            usbMessageListener.onVedio(readingDataV, tempLen, frameId == frameCount, timestamp, hasLoseFrame);
                            readingDataV = null;
                        }
                    } else { //command
                        // Passes the raw backing array, which the next pass refills, so the
                        // listener must copy anything it keeps.
                        usbMessageListener.onCommand(data);
                    }

                }


            }
        }
        // Reached only after doStop, on the reader thread.
        usbRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    /**
     * True from the start of readBuffer until the single speed-test command has been sent.
     */
    private boolean testSpeed = false;

    public void checkConnection(USBMessageListener usbMessageListener) {
    }

    /**
     * Only clears the flag; the release happens on the reader thread once requestWait returns.
     */
    public void doStop() {
        isRead = false;
    }

    /**
     * Every callback runs on the thread executing readBuffer.
     */
    public static interface USBMessageListener {
        public void onVedio(byte[] byteArray, int tempLen, boolean isFullFrame, int timestamp, boolean hasLoseFrame);

        public void onAudio(byte[] byteArray, int timestamp);

        public void onCommand(byte[] byteArray);
    }
}
