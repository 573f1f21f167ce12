package com.garnelix.pair.stubs;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays the TV's hardware decoders, which Robolectric lacks: "video/hevc" and "audio/mpeg"
 * decoders with buffers that fit a whole frame (the app joins up to 5 MB) and an audio packet.
 * They pass the data through, and count the frames decoded, the frames rendered by
 * releaseOutputBuffer(.., true) and the audio bytes written to an AudioTrack.
 */
@Implements(MediaCodec.class)
public class TvDecoders extends ShadowMediaCodec {
    static final int FRAME_BUFFER = 5 * 1024 * 1024;
    static final int AUDIO_BUFFER = 64 * 1024;
    public static final AtomicInteger decoded = new AtomicInteger();
    public static final AtomicInteger rendered = new AtomicInteger();
    public static final AtomicLong audioBytes = new AtomicLong();

    public static void install() {
        decoded.set(0);
        rendered.set(0);
        audioBytes.set(0);
        // Output bytes equal input bytes; a real HEVC decoder outputs pixels, not the stream.
        addDecoder("video/hevc", new CodecConfig(FRAME_BUFFER, FRAME_BUFFER, (in, out) -> {
            if (in.hasRemaining()) {
                decoded.incrementAndGet();
            }
            out.put(in);
        }));
        addDecoder("audio/mpeg", new CodecConfig(AUDIO_BUFFER, AUDIO_BUFFER, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> audioBytes.addAndGet(bytes.length));
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        if (render && infos[index].size > 0) {
            rendered.incrementAndGet();
        }
        super.releaseOutputBuffer(index, render);
    }
}
