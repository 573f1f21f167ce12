/*
 * Decodes HEVC frames asynchronously onto a Surface. onFrame puts frames in a blocking queue. For
 * each input buffer the codec offers, the callback polls one frame and queues its bytes, or queues
 * an empty input when the queue is empty. Output buffers are released without rendering for the
 * first ten frames and rendered after that. startCodec must run before onFrame because it creates
 * the queue. On a codec error the callback stops, releases and restarts the decoder.
 */
package com.garnelix.pair.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.garnelix.pair.model.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecUtil2 {
	private MediaCodec mMediaCodec;
	private HandlerThread mVideoDecoderHandlerThread;
	private Handler mVideoDecoderHandler;
	private Frame frame = null;
	private LinkedBlockingQueue<Frame> baseFrame;
	private long timestamp;
	private int mViewWidth;
	private int mViewHeight;
	private MediaFormat mMediaFormat;
	private Surface mSurface;

	@TargetApi(21)
	private MediaCodec.Callback mCallback = new MediaCodec.Callback() {
		// Kept on the callback object that startCodec reuses, so after a restart it stays at 10
		// and nothing is skipped again.
		int times;

		@Override
		@TargetApi(21)
		public void onInputBufferAvailable(MediaCodec codec, int index) {
			try {
				ByteBuffer inputBuffer = codec.getInputBuffer(index);
				byte[] bytes = null;
				// With an empty queue, bytes stays null and a zero-length input is queued.
				if (null != baseFrame && baseFrame.size() > 0) {
					frame = baseFrame.poll();
					bytes = frame.getBytes();
				}

				inputBuffer.clear();
				int length = 0;
				if (bytes != null) {
					inputBuffer.put(bytes);
					length = bytes.length;
				}

				// frame keeps the last polled frame even when the queue was empty; e.g. timestamp
				// 33 is stored as 33000.
				if (frame != null) {
					timestamp = frame.getTimestamp() * 1000;
				}

				// Every input goes in at offset 0 with presentation time 0, whatever the timestamp
				// field holds.
				codec.queueInputBuffer(index, 0, length, 0, 0);
			} catch (Exception e) {
				// The frame is lost, but the buffer goes back to the codec empty.
				Log.e("SONYTEST", "onInputBufferAvailable " + e.toString());
				try {
					codec.queueInputBuffer(index, 0, 0, 0, 0);
				} catch (Exception eq) {
				}
			}

		}

		@Override
		@TargetApi(21)
		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			try {
				ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(index);
				MediaFormat outputFormat = mMediaCodec.getOutputFormat(index);
				byte[] buffer = null;
				// This compares references, so the copy happens only when getOutputFormat returns
				// the same MediaFormat object held in mMediaFormat and the buffer has data.
				if (mMediaFormat == outputFormat && outputBuffer != null && info.size > 0) {
					buffer = new byte[outputBuffer.remaining()];
					outputBuffer.get(buffer);
				}

				// the first 10 decoded frames are released without rendering
				if (times < 10) {
					mMediaCodec.releaseOutputBuffer(index, false);
					times++;
				} else {
					// true renders the buffer to the Surface given to configure.
					mMediaCodec.releaseOutputBuffer(index, true);
				}

			} catch (Exception e) {
			}

		}

		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException e) {
			Log.e("SONYTEST", "------> onError  +++" + e.toString());
			// Each step has its own catch, so a failure while stopping still lets the restart run.
			try {
				stopCodec();
			} catch (Exception ep) {
				Log.e("SONYTEST", "------> stopCodec  +++" + ep.toString());
			}
			try {
				// After stopCodec has nulled mMediaCodec, release does nothing.
				release();
				mVideoDecoderHandlerThread.quitSafely();
			} catch (Exception ep) {
				Log.e("SONYTEST", "------> mMediaCodec = null  +++" + ep.toString());
			}
			try {
				// A new queue is created here, so frames still waiting in the old queue are
				// dropped.
				startCodec();
			} catch (Exception er) {
				Log.e("SONYTEST", "------> startCodec  +++" + er.toString());
			}
			Log.e("SONYTEST", "restart");
		}

		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

		}
	};

	public MediaCodecUtil2(Surface surface, int width, int height) {
		// With a null surface, the fields keep their defaults, and startCodec throws
		// IllegalArgumentException after it has created the codec.
		if (surface == null) { return; }
		mViewWidth = width;
		mViewHeight = height;
		mSurface = surface;
	}

	public MediaCodecUtil2(SurfaceHolder holder) {
		this(holder.getSurface(),holder.getSurfaceFrame().width(),holder.getSurfaceFrame().height());
	}

	public void onFrame(Frame frame) {
		// The queue has no capacity set, so add does not fill it and callers never wait.
		baseFrame.add(frame);
	}


	@TargetApi(23)
	public void startCodec() {
		try {
			mMediaCodec = MediaCodec.createDecoderByType("video/hevc");
		} catch (IOException e) {
			Log.e("SONYTEST", Log.getStackTraceString(e));
			mMediaCodec = null;
			return;
		}
		mVideoDecoderHandlerThread = new HandlerThread("VideoDecoder");
		mVideoDecoderHandlerThread.start();
		mVideoDecoderHandler = new Handler(mVideoDecoderHandlerThread.getLooper());
		baseFrame = new LinkedBlockingQueue<>();
		mMediaFormat = MediaFormat.createVideoFormat("video/hevc", mViewWidth, mViewHeight);

		mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		mMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
				MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
		// 1920 * 1080 gives 2073600 bits per second.
		mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1920 * 1080);
		mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		// A codec creation failure has already returned, so in practice this trips only on a null
		// mSurface.
		if (mMediaCodec == null || mSurface == null) {
			throw new IllegalArgumentException("startDecoder failed, please check the MediaCodec is init correct");
		}
		try {
			// setCallback must come before configure for asynchronous mode; failures in these
			// calls are only logged.
			mMediaCodec.setCallback(mCallback);
			mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
			mMediaCodec.start();
			Log.e("decode","Android\u7248\u672c\u5927\u4e8e21\uff0c\u521b\u5efa\u5f02\u6b65\u89e3\u7801\u89e3\u7801\u5668");
		} catch (Exception e) {
			Log.e("SONYTEST", "startCodec cache " + e.toString());
		}
	}

	/**
	 * Stops and releases the decoder, and quits the thread that startCodec started.
	 */
	public void stopCodec() {
		if (mVideoDecoderHandlerThread != null) {
			mVideoDecoderHandlerThread.quitSafely();
		}
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			release();
		}
	}

	/**
	 * Releases the decoder.
	 */
	public void release() {
		// The null check makes repeated calls, such as the one in onError after stopCodec, do
		// nothing.
		if (mMediaCodec != null) {
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}
}
