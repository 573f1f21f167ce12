/*
 * Decodes compressed audio frames with a MediaCodec and plays the PCM output. startCodec calls
 * prepare only while isFirst is set, building a MyAudioTrack and a 48 kHz stereo decoder. decode
 * feeds one Frame per call and drains every output buffer ready at that moment into the
 * MyAudioTrack passed in. stopCodec releases the track made in prepare and the decoder, then sets
 * isFirst again so the next startCodec rebuilds both.
 */
package com.garnelix.pair.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.widget.TextView;

import com.garnelix.pair.model.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AACDecoderUtil {
    private MediaCodec mDecoder;
    /**
     * True while no started decoder exists; startCodec prepares only then.
     */
    private boolean isFirst = true;
    private MyAudioTrack mPlayer;

    ByteBuffer currentBuf;

    long timestamp = 0;

    ByteBuffer [] codecInputBuffers;
    ByteBuffer [] codecOutputBuffers;

    //每次解码完成的数据
    ByteBuffer outputBuffer;
    byte [] outData;


    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    long decodeStartTime = 0;

    public AACDecoderUtil() {

    }

    public boolean prepare() {
        // 48000 Hz, stereo and 16-bit PCM, matching the decoder format set below.
        mPlayer = new MyAudioTrack(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mPlayer.init();
        try {
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);
            MediaFormat inputFormat = new MediaFormat();
            inputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
            inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);

            inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 320000);

            // Marks the input frames as carrying no ADTS headers.
            inputFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);

            mDecoder.configure(inputFormat, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            // isFirst stays true here, so a later startCodec tries again.
            return false;
        }
        if (mDecoder == null) {
            return false;
        }
        isFirst = false;
        mDecoder.start();
        return true;
    }

    public void decode(Frame frame, MyAudioTrack mPlayer, TextView textView) {
        codecInputBuffers = mDecoder.getInputBuffers();
        codecOutputBuffers = mDecoder.getOutputBuffers();
        try {
            // Waits at most 100 µs for an input buffer; if none is free, this frame is dropped.
            int inputIndex = mDecoder.dequeueInputBuffer(100);
            if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            decodeStartTime = System.currentTimeMillis();
            currentBuf = codecInputBuffers[inputIndex];
            // A frame larger than the input buffer throws, and the catch below drops it.
            currentBuf.put(frame.getBytes(), 0, frame.getBytes().length);
            // Scales the frame timestamp by 1000 into the microsecond field, so 40 becomes 40000.
            mDecoder.queueInputBuffer(inputIndex, 0, frame.getBytes().length,
                    frame.getTimestamp() * 1000, 0);
            // A timeout of 0 drains without waiting; any negative status ends the loop, and output
            // that becomes ready later is taken on the next call.
            int outputIndex = mDecoder.dequeueOutputBuffer(bufferInfo,0);
            while (outputIndex >= 0){
                outputBuffer = codecOutputBuffers[outputIndex];
                outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                mPlayer.playAudioTrack(outData, 0, outData.length);
                // Released after copying so the codec can reuse the buffer.
                mDecoder.releaseOutputBuffer(outputIndex, false);
                outputIndex = mDecoder.dequeueOutputBuffer(bufferInfo,0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startCodec() {
        if (isFirst) {
            prepare();
        }
    }

    public void stopCodec() {
        try {
            mPlayer.release();
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
            isFirst = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Even after a failed stop, the decoder is released and isFirst is reset so startCodec
            // can rebuild it.
            if (mDecoder != null) {
                mDecoder.release();
            }
            mDecoder = null;
            isFirst = true;
        }
    }
}
