package com.garnelix.pair.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.garnelix.pair.model.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Synchronous HEVC decoder that renders to the holder's surface; each onFrame call feeds one frame
 * and drains at most one output buffer.
 */
public class MediaCodecUtil {
    private String TAG = "MediaCodecUtil";
    private SurfaceHolder holder;
    private int width, height;
    private MediaCodec mCodec;
    private boolean isFirst = true;
    private ByteBuffer inputBuffer;
    private MediaCodec.BufferInfo bufferInfo;
    int times;

    int mInputCount = 0;
    long mi = 0L;
    long ni = 0L;
    long oi = 0L;
    long pi = 0L;
    long dequeueStartTime = 0L;
    long dequeueEndTime = 0L;
    long si = 0L;
    long ti = 0L;

    // consecutive failures to obtain an input buffer
    int restartTimes = 0;
    int restartTimes2 = 0;
    public int PRE_FRAME_TIME = 1000 / 30;

    public MediaCodecUtil(SurfaceHolder holder, int width, int height) {
        this.holder = holder;
        this.width = width;
        this.height = height;
    }

    public MediaCodecUtil(SurfaceHolder holder) {
        this(holder,holder.getSurfaceFrame().width(),holder.getSurfaceFrame().height());
    }

    /**
     * Starts the decoder if it is not running yet.
     */
    public void startCodec(){
        if(isFirst){
            initDecoder();
        }
    }

    /**
     * Width and height are read again from the holder's surface frame, not from the fields set by
     * the constructor. If creating the decoder throws IOException, mCodec stays null and nothing is
     * configured.
     */
    private void initDecoder() {
        isFirst = false;
        try {
            mCodec = MediaCodec.createDecoderByType("video/hevc");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        MediaFormat mediaFormat =
                    MediaFormat.createVideoFormat("video/hevc", holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec.configure(mediaFormat, holder.getSurface(), null, 0);
        mCodec.start();
        Log.e("decode","Android\u7248\u672c\u5c0f\u4e8e21\uff0c\u521b\u5efa\u540c\u6b65\u89e3\u7801\u89e3\u7801\u5668");
    }

    /**
     * The whole frame is fed from its first byte, whatever PRE_FRAME_TIME is passed.
     */
    public boolean onFrame(Frame frame, int PRE_FRAME_TIME, int layoutPostion, TextView text) {
        String TAG = "TestB1000";
        // Waits up to 10000 microseconds (10 ms) for a free input buffer; a negative index means
        // none was free and counts towards a restart.
        int inputIndex = mCodec.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            restartTimes = 0;
            inputBuffer = mCodec.getInputBuffer(inputIndex);
            inputBuffer.clear();
            inputBuffer.put(frame.getBytes(), 0, frame.getBytes().length);

            // Presentation time is always queued as 0, so the frame's timestamp is not passed to
            // the decoder.
            mCodec.queueInputBuffer(inputIndex, 0, frame.getBytes().length, 0, 0);
            mInputCount++;
            bufferInfo = new MediaCodec.BufferInfo();

            dequeueStartTime = System.currentTimeMillis();
            // Only one output buffer is drained per input, waiting up to 10 ms; negative results
            // such as format changes are ignored.
            int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, 10000);
            dequeueEndTime = System.currentTimeMillis();
            if (outputIndex >= 0) {
                restartTimes2 = 0;
                // the first 10 decoded frames are released without rendering
                if (times < 10) {
                    mCodec.releaseOutputBuffer(outputIndex, false);
                    times++;
                } else {
                    mCodec.releaseOutputBuffer(outputIndex, true);
                }
            }
            // True means the frame was queued, whether or not a decoded frame came out.
            return true;
        }
        // recreate the decoder after more than 10 consecutive failures
        if(restartTimes > 10) {
            // Flush, stop, release, then reinitialise; a frame that failed to queue is not retried
            // and is lost.
            mCodec.flush();
            mCodec.stop();
            mCodec.release();
            mCodec = null;
            isFirst = true;
            restartTimes = 0;
            Log.e(TAG,"input   \u8fde\u7eed10\u4e2a-1\u91cd\u7f6e\u89e3\u7801\u5668\u5bfc\u81f4\u9a6c\u8d5b\u514b");
            initDecoder();
        } else {
            restartTimes++;
        }
        return false;
    }

    /**
     * Stops and releases the decoder.
     */
    public void stopCodec()
    {
        // Calling this twice, or before startCodec, throws inside the try; the catch still
        // releases a codec that failed to stop, and leaves mCodec null.
        try {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
            isFirst = true;
        }catch (Exception e)
        {
            e.printStackTrace();
            if (mCodec != null) {
                mCodec.release();
            }
            mCodec = null;
            isFirst = true;
        }
    }
}
