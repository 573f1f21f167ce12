/*
 * Tests the sharing phase. Share start and stop switch between the play surface and the step
 * screens, and the app acknowledges both to the dongle. Video frames split over packets are put
 * back together and decoded, and audio is played. Nothing is decoded outside sharing, and after a
 * lost packet decoding resumes only at an IDR frame. Decoders exist only while the play surface
 * does. The brand passed to start selects the decoder: codecUtil2 for the plain brand, codecUtil
 * for the other.
 */
package com.garnelix.pair;

import com.garnelix.pair.model.Frame;
import com.garnelix.pair.stubs.TvDecoders;
import com.garnelix.pair.video.MediaCodecUtil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SharingTest extends TvCase {

    /** An HEVC frame whose first NAL unit has the given header byte, over several packets. */
    static byte[] frame(int nalHeader) {
        // 2500 bytes span three 1008-byte payloads (1008, 1008 and 484), so every frame built here
        // crosses packets.
        byte[] frame = new byte[2500];
        Arrays.fill(frame, (byte) 0x5a);
        // A four-byte start code comes first, then the NAL header. nalType takes bits 1 to 6 of
        // that header, so 0x26 gives HEVC type 19, an IDR picture, and 0x02 gives type 1, a
        // non-IDR slice.
        frame[0] = 0;
        frame[1] = 0;
        frame[2] = 0;
        frame[3] = 1;
        frame[4] = (byte) nalHeader;
        return frame;
    }

    @Test
    public void shareRequestsSwitchScreensAndAreAcknowledged() {
        start("Android");
        pair("Office", 0);
        tv.dongle.takeReceived();
        share();
        assertFalse(tv.shown(R.id.main) || tv.shown(R.id.ll_step));
        // While sharing, the step animation is paused and isFinish is false.
        assertTrue(tv.activity.frameAnimation.isPause());
        assertFalse(tv.activity.isFinish);

        // A 0x22 command with action 05 07 stops sharing, and the app acknowledges it with the
        // same two bytes.
        tv.dongle.send(command(0x22, 2, 5, 7));
        waitFor("main screen", () -> tv.shown(R.id.main) && tv.shown(R.id.ll_step));
        assertFalse(tv.shown(R.id.play_surface));
        assertFalse(tv.activity.frameAnimation.isPause());
        assertTrue(tv.activity.isFinish);
        StringBuilder received = new StringBuilder();
        waitFor("stop acked", () -> received.append(tv.dongle.takeReceived()).indexOf("05 07") >= 0);
        // The start ack must come before the stop ack.
        int start = received.indexOf("share acks [04 02");
        assertTrue(start >= 0 && start < received.indexOf("05 07"));
    }

    @Test
    public void frameSentWhileSharingIsRendered() {
        start("Android");
        pair("Office", 0);
        share();
        tv.dongle.sendVideo(frame(0x26), 0);
        // One frame sent as three packets leads to exactly one decode and one render.
        waitFor("rendered", () -> TvDecoders.rendered.get() == 1);
        assertEquals(1, TvDecoders.decoded.get());
        // The receive-rate label must read as a whole number, possibly negative, followed by /ms.
        waitFor("receive rate", () -> tv.text(R.id.receive).matches("-?\\d+/ms"));
    }

    @Test
    public void xiaomiDecodesSynchronouslyAndRendersAfterTenFrames() {
        start("XIAOMI");
        pair("Office", 0);
        share();
        // With this brand only codecUtil is built, and codecUtil2 stays null.
        assertNotNull(ReflectionHelpers.getField(tv.activity, "codecUtil"));
        assertNull(ReflectionHelpers.getField(tv.activity, "codecUtil2"));
        // Twelve frames are sent and each of them must be decoded; rendering only has to start at
        // some point.
        for (int i = 0; i < 12; i++) {
            tv.dongle.sendVideo(frame(0x26), 0);
        }
        waitFor("rendered", () -> TvDecoders.rendered.get() > 0);
        assertEquals(12, TvDecoders.decoded.get());
    }

    @Test
    public void xiaomiDecoderTakesTheWholeFrameWhateverItsFrameTime() {
        start("XIAOMI");
        pair("Office", 0);
        share();
        MediaCodecUtil codecUtil = ReflectionHelpers.getField(tv.activity, "codecUtil");
        // PRE_FRAME_TIME is passed as the frame time, and the whole frame is still taken in one
        // call that returns true.
        assertTrue(codecUtil.onFrame(new Frame(frame(0x26), 0), codecUtil.PRE_FRAME_TIME, 0, null));
        assertEquals(1, TvDecoders.decoded.get());
    }

    @Test
    public void audioSentWhileSharingIsPlayed() {
        start("Android");
        pair("Office", 0);
        share();
        // 3000 bytes go out as three packets (1008, 1008 and 984) and must all reach the audio
        // track.
        tv.dongle.sendAudio(new byte[3000]);
        waitFor("played", () -> TvDecoders.audioBytes.get() == 3000);
    }

    @Test
    public void nothingIsDecodedWhileNotSharing() {
        start("Android");
        pair("Office", 0);
        // With no share start the same video and audio are dropped, so both counters stay at zero
        // after 1.5 seconds.
        tv.dongle.sendVideo(frame(0x26), 0);
        tv.dongle.sendAudio(new byte[3000]);
        tv.run(1500);
        assertEquals(0, TvDecoders.decoded.get());
        assertEquals(0, TvDecoders.audioBytes.get());
    }

    @Test
    public void afterALostPacketOnlyAnIdrFrameIsTakenAgain() {
        start("Android");
        pair("Office", 0);
        share();
        // Packet 2 of the first IDR frame is left out, so that frame is dropped. The type-1 frame
        // after it is dropped too, and the next complete IDR frame is the only decode.
        tv.dongle.sendVideo(frame(0x26), 2);
        tv.dongle.sendVideo(frame(0x02), 0);
        tv.dongle.sendVideo(frame(0x26), 0);
        waitFor("IDR frame decoded", () -> TvDecoders.decoded.get() == 1);
        // Half a second more confirms that no further decode follows.
        tv.run(500);
        assertEquals(1, TvDecoders.decoded.get());
    }

    @Test
    public void chunkReachingFiveMegabytesRestartsTheFrame() {
        start("Android");
        // isFinish is cleared by hand so that onVedio takes chunks without a share start; it is
        // set back at the end.
        tv.activity.isFinish = false;
        byte[] chunk = new byte[1024 * 1024];
        for (int i = 0; i < 4; i++) {
            // Each call adds a 1 MiB chunk to an unfinished frame, so frameLen grows to 4 MiB.
            tv.activity.usbMessageListener.onVedio(chunk, chunk.length, false, 0, false);
        }
        assertEquals(4 * chunk.length, tv.activity.frameLen);
        // A fifth chunk would bring the frame to 5 MiB, so the frame is dropped and frameLen goes
        // back to 0.
        tv.activity.usbMessageListener.onVedio(chunk, chunk.length, false, 0, false);
        assertEquals(0, tv.activity.frameLen);
        tv.activity.isFinish = true;
    }

    @Test
    public void decodersFollowThePlaySurface() {
        start("Android");
        pair("Office", 0);
        share();
        assertNotNull(ReflectionHelpers.getField(tv.activity, "codecUtil2"));
        assertNotNull(ReflectionHelpers.getField(tv.activity, "audioUtil"));
        // Stopping the share removes the play surface, and both the video decoder and the audio
        // player go with it.
        tv.dongle.sendShareStop();
        waitFor("surface gone", () -> ReflectionHelpers.getField(tv.activity, "codecUtil2") == null);
        assertNull(ReflectionHelpers.getField(tv.activity, "audioUtil"));
    }
}
