package com.garnelix.pair.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the OnePres USB dongle, a device that can't be had here; it is not the dongle's
 * firmware. It shows itself as a UsbDevice with the dongle's ids (vendor 1133, product 53506,
 * interface 1 with endpoint 0 in and endpoint 1 out, 1024-byte packets), reads every packet the
 * app writes on a connection and answers from its own state: status requests with the paired or
 * not-paired reply, version queries with the version text when one is set. It sends the reports,
 * video and audio that it is told to as the dongle's packets.
 */
public class OnePresDongle {
    public static final int PACKET = 1024;
    public static final int PAYLOAD = 1008;
    private static final byte[] HEADER = {0x22, 0x22, 0x33, 0x44};

    public final UsbDevice device = buildDevice();

    private volatile boolean paired;
    private volatile String senderName = "";
    private volatile int v1;
    private volatile int v2;
    private volatile String version;
    private int timestamp;
    private Link link;

    private int statusRequests;
    private int versionQueries;
    private int speedReports;
    private final List<String> shareAcks = new ArrayList<>();

    private static UsbDevice buildDevice() {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_HID, 0, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "OnePres", 0, 250);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1133, 53506, 0, 0, 0, "OnePres",
                "OnePres", "1.0", new UsbConfiguration[]{configuration}, "OP0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** The sender's dongle joins: status replies become 01 01 with V1, V2 and its name. */
    public void pair(String name, int v1, int v2) {
        this.senderName = name;
        this.v1 = v1;
        this.v2 = v2;
        paired = true;
    }

    public void unpair() {
        paired = false;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void sendError() {
        send(command(0xaa, new byte[]{0x01}));
    }

    public void sendShareStart() {
        send(command(0x22, new byte[]{0x04, 0x02}));
    }

    public void sendShareStop() {
        send(command(0x22, new byte[]{0x05, 0x01}));
    }

    /**
     * Sends one frame as video packets of at most 1008 bytes; packet number lost (from 1), when
     * it is not 0, is left out as a lossy link would.
     */
    public synchronized void sendVideo(byte[] frame, int lost) {
        timestamp += 33;
        int count = Math.max(1, (frame.length + PAYLOAD - 1) / PAYLOAD);
        byte type = nalType(frame);
        for (int number = 1; number <= count; number++) {
            int from = (number - 1) * PAYLOAD;
            byte[] packet = media(0x11, Arrays.copyOfRange(frame, from, Math.min(frame.length, from + PAYLOAD)));
            packet[3] = type;
            packet[10] = (byte) count;
            packet[11] = (byte) (count >> 8);
            packet[12] = (byte) number;
            packet[13] = (byte) (number >> 8);
            if (number != lost) {
                send(packet);
            }
        }
    }

    /** Sends the bytes as audio packets of at most 1008 bytes with rising timestamps. */
    public synchronized void sendAudio(byte[] audio) {
        for (int from = 0; from < audio.length; from += PAYLOAD) {
            timestamp += 10;
            send(media(0x33, Arrays.copyOfRange(audio, from, Math.min(audio.length, from + PAYLOAD))));
        }
    }

    /** The type of the frame's first HEVC NAL unit, after its start code. */
    static byte nalType(byte[] frame) {
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                return (byte) ((frame[i + 3] >> 1) & 0x3f);
            }
        }
        return 0;
    }

    private byte[] media(int kind, byte[] payload) {
        byte[] packet = new byte[PACKET];
        packet[0] = (byte) kind;
        packet[1] = 0x22;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (8 * i));
        }
        packet[8] = (byte) payload.length;
        packet[9] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, packet, 16, payload.length);
        return packet;
    }

    private static byte[] command(int group, byte[] action) {
        byte[] packet = new byte[PACKET];
        System.arraycopy(HEADER, 0, packet, 0, 4);
        packet[4] = (byte) group;
        packet[5] = (byte) group;
        packet[8] = (byte) action.length;
        System.arraycopy(action, 0, packet, 16, action.length);
        return packet;
    }

    private byte[] statusReply() {
        if (!paired) {
            return command(0x77, new byte[]{0x00, 0x00});
        }
        byte[] name = senderName.getBytes(StandardCharsets.UTF_8);
        byte[] action = new byte[4 + name.length];
        action[0] = 0x01;
        action[1] = 0x01;
        action[2] = (byte) v1;
        action[3] = (byte) v2;
        System.arraycopy(name, 0, action, 4, name.length);
        return command(0x77, action);
    }

    private byte[] versionReply(String text) {
        byte[] action = new byte[2 + 32];
        action[0] = 0x01;
        action[1] = 0x01;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, action, 2, Math.min(bytes.length, 31));
        return command(0x55, action);
    }

    private synchronized void onAppPacket(byte[] packet) {
        if (!Arrays.equals(Arrays.copyOf(packet, 4), HEADER)) {
            return;
        }
        int group = ((packet[4] & 0xff) << 8) | (packet[5] & 0xff);
        if (group == 0x7777) {
            statusRequests++;
            send(statusReply());
        } else if (group == 0x5555) {
            versionQueries++;
            String text = version;
            if (text != null) {
                send(versionReply(text));
            }
        } else if (group == 0x2222) {
            shareAcks.add(String.format("%02x %02x", packet[16], packet[17]));
        } else if (group == 0x0077) {
            speedReports++;
        }
    }

    /** What the app sent since the last call, in a line. */
    public synchronized String takeReceived() {
        String line = "status requests " + statusRequests + ", version queries " + versionQueries
                + ", share acks " + shareAcks + ", speed reports " + speedReports;
        statusRequests = 0;
        versionQueries = 0;
        speedReports = 0;
        shareAcks.clear();
        return line;
    }

    /** Sends one 1024-byte packet to the app as it is. */
    public synchronized void send(byte[] packet) {
        if (link != null) {
            link.toApp.add(packet);
        }
    }

    /** Wires the dongle to a connection whose interface the app has claimed. */
    synchronized void connect(ShadowUsbDeviceConnection connection) {
        disconnect();
        link = new Link(connection);
    }

    synchronized boolean isLinked(ShadowUsbDeviceConnection connection) {
        return link != null && link.connection == connection;
    }

    /** Ends the current connection, as pulling the dongle out does. */
    public synchronized void disconnect() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /** One connection: a thread reads the app's packets, another writes the dongle's. */
    private class Link {
        final ShadowUsbDeviceConnection connection;
        final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(this::read, "OnePres-read");
        final Thread writer = new Thread(this::write, "OnePres-write");
        volatile boolean open = true;

        Link(ShadowUsbDeviceConnection connection) {
            this.connection = connection;
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        void read() {
            DataInputStream in = new DataInputStream(connection.getOutgoingDataStream());
            byte[] packet = new byte[PACKET];
            try {
                while (open) {
                    in.readFully(packet);
                    onAppPacket(packet.clone());
                }
            } catch (IOException e) {
                // the connection ended
            }
        }

        void write() {
            try {
                while (open) {
                    byte[] packet = toApp.poll(100, TimeUnit.MILLISECONDS);
                    // Waits until the app has queued its first read on this connection.
                    while (open && packet != null && !deliver(packet)) {
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                // the connection ended
            }
        }

        /** False until the app has queued its first read on this connection. */
        boolean deliver(byte[] packet) {
            try {
                connection.writeIncomingData(packet);
                return true;
            } catch (IllegalStateException notQueuedYet) {
                return false;
            }
        }

        void close() {
            open = false;
            reader.interrupt();
            writer.interrupt();
            TvUsbConnection.endPendingRead(connection);
        }
    }
}
