/*
 * Wraps a streaming AudioTrack that plays raw PCM. The constructor only stores the format, init
 * builds the track and starts playback, playAudioTrack pushes bytes and release frees it, so init
 * must run before either of the other two.
 */
package com.garnelix.pair.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays decoded PCM through a streaming music AudioTrack.
 */
public class MyAudioTrack {
    private final int sampleRate;
    private final int channelConfig;
    private final int audioFormat;
    private AudioTrack audioTrack;

    public MyAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    public void init() {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void playAudioTrack(byte[] data, int offset, int length) {
        // In stream mode this write blocks until the bytes fit in the track's buffer.
        audioTrack.write(data, offset, length);
    }

    public void release() {
        audioTrack.release();
    }
}
