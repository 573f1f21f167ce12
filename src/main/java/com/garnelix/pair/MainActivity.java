/*
 * Runs the receiving end of a USB screen-sharing link. A paired USB HID device is found,
 * permission is obtained, fixed-header 1024-byte command packets are exchanged, and incoming video
 * and audio are played. FindDeviceThread polls for the device and then posts FIND_DEVICE_SUCCESS
 * to handler, which asks for permission. GRADN_PERMISSON_SUCCESS starts a ReadBufferThread that
 * feeds usbMessageListener. onCommand turns device packets into handler messages that move a
 * three-step prompt UI and toggle isFinish, while onVedio and onAudio fill videoQueue and
 * audioQueue for DecodeThread and AACDecodeThread to feed to codecs built by the surface
 * callbacks. The shared flags isFinish, toMain, firstConnection, setGif and isPermisson link the
 * USB reader threads, the decoder threads and the main thread.
 */
package com.garnelix.pair;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelix.pair.audio.AACDecoderUtil;
import com.garnelix.pair.audio.MyAudioTrack;
import com.garnelix.pair.model.Frame;
import com.garnelix.pair.video.MediaCodecUtil;
import com.garnelix.pair.video.MediaCodecUtil2;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The activity holds every piece of the pipeline. onCreate builds the views, queues, audio track
 * and decoder threads, registers the USB receivers and starts discovery. onDestroy sets toMain to
 * end the decoder loops and unregisters the receivers, while onBackPressed exits the process
 * outright.
 */
public class MainActivity extends Activity {

    /**
     * Message codes for handler. Each what value selects one branch of its switch, so the values
     * only need to differ from one another.
     */
    private final int FIND_DEVICE_SUCCESS = 1;


    private final int GRADN_PERMISSON_SUCCESS = 17;
    private final int OPEN_SCREEN_PAIR = 33;
    private final int CLOSE_SCREEN_PAIR = 34;
    private final int CONNECT_DEVICE_SUCCESS = 49;
    private final int CONNECT_DEVICE_FAILED = 50;
    /**
     * Set the first time GRADN_PERMISSON_SUCCESS is handled, so only one ReadBufferThread is
     * started per plug-in. The detach branch of mUsbplugReceiver clears it again, and
     * stateRunnable only sends status requests while it is true.
     */
    private boolean isPermisson = false;
    /**
     * True once the connected-step animation and prompt have been shown. Status replies come in
     * about once a second, and this flag keeps the repeated CONNECT_DEVICE_SUCCESS messages from
     * redrawing that UI. FindDeviceThread, permission success and disconnect all clear it.
     */
    private boolean setGif = false;
    private boolean isPairing = false;

    /**
     * Only one of the two video decoders is created per device. The brand test in initSurface
     * decides which one, and DecodeThread repeats the same test to pick the matching object.
     */
    private MediaCodecUtil codecUtil;
    private MediaCodecUtil2 codecUtil2;
    /**
     * Created with the surface and stopped when the surface is destroyed, so AACDecodeThread can
     * only decode while a surface exists.
     */
    private AACDecoderUtil audioUtil;
    private SurfaceHolder holder;
    private SurfaceView playSurface;
    /**
     * True while sharing is open. It is set by the start-sharing command and cleared by the stop
     * command, by disconnect and by detach. While it is true, stateRunnable sends no status
     * requests and CONNECT_DEVICE_SUCCESS is ignored.
     */
    boolean firstConnection = false;

    /**
     * Only devices reporting this vendor id cause the detach cleanup or a new discovery run in
     * mUsbplugReceiver.
     */
    private final int VendorID = 1133;


    private ImageView gifImageView1;
    private ImageView gifImageView2;
    private ImageView gifImageView3;
    private TextView tvSpeed;
    private TextView tvFrame;
    private TextView tvdecode;
    private TextView tvTitle;
    TextView tvreceive;
    private TextView tvaacdecode;
    private TextView tvauvi;

    /**
     * Volatile stop flag for both decoder loops. onDestroy sets it, and once set neither thread
     * can restart.
     */
    private volatile boolean toMain = false;


    /**
     * Both queues are bounded to 50000 frames in onCreate. put in addVideoFrame and addAudioFrame
     * blocks the USB reader thread when a queue is full, and stopPlayThread empties both.
     */
    private LinkedBlockingQueue<Frame> audioQueue;
    private LinkedBlockingQueue<Frame> videoQueue;
    private MyAudioTrack audioTrack;
    private FindDeviceThread findDeviceThread;
    private ReadBufferThread readBufferThread;
    DecodeThread decodeThread;
    AACDecodeThread aacDecodeThread;

    /**
     * Starts true, so nothing is decoded or collected until sharing begins. Volatile, so the
     * spinning decoder threads see each change.
     */
    volatile boolean isFinish = true;

    boolean isSuccess = false;


    /**
     * Number of bytes of the current video frame already copied into VideoFrame. It returns to
     * zero after each flush, on overflow, and on every chunk that arrives while isFinish is true.
     */
    int frameLen = 0;

    //视频帧拼接缓冲区
    byte[] VideoFrame = new byte[1024 * 1024 * 5];

    //标记当前帧是否有丢包
    boolean haveError = false;

    private TextView time;


    /**
     * A single animator shared by the three image views. setRes moves it to another view and frame
     * list, and it is paused while sharing and restarted when sharing stops or the link changes.
     */
    FrameAnimation frameAnimation;


    private String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    private TextView tvStep1;
    private TextView tvStep2;
    private TextView tvStep3;
    TextView tvContent;

    private LinearLayout llStep1;
    private LinearLayout llStep2;
    private LinearLayout llStep3;
    LinearLayout llStep;
    private ImageView ivStep;

    /**
     * A Handler built without a Looper binds to the thread that constructs it, and activity fields
     * are initialised on the main thread. Messages sent from the USB reader and discovery threads
     * therefore run here on the main thread, which makes the direct view changes in these branches
     * legal.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Goes on to the permission step. The next message, GRADN_PERMISSON_SUCCESS, is
                // only sent if the permission check in grandPermisson passes or the permission
                // broadcast reports a grant.
                case FIND_DEVICE_SUCCESS:
                    grandPermisson();
                    break;
                case GRADN_PERMISSON_SUCCESS:
                    // This message can arrive from both grandPermisson and mUsbReceiver, so the
                    // guard makes sure only the first one starts a reader thread.
                    if (!isPermisson) {
                        isPermisson = true;
                        readBufferThread = new ReadBufferThread(usbMessageListener, usbManager);
                        readBufferThread.start();
                    }
                    // The first status poll runs two seconds later. After that stateRunnable
                    // reschedules itself every second.
                    stateHandler.postDelayed(stateRunnable, 2000);
                    setGif = false;
                    // Moves the screen to step two, which asks for the second device on the
                    // sending side. The second animation is shown and the step indicator is
                    // recoloured.
                    gifImageView2.post(new Runnable() {
                        @Override
                        public void run() {
                            gifImageView1.setVisibility(View.GONE);
                            gifImageView2.setVisibility(View.VISIBLE);
                            gifImageView3.setVisibility(View.GONE);
                            frameAnimation.setRes(gifImageView2, getResB());
                            frameAnimation.setAnimationListener(new FrameAnimation.AnimationListener() {
                                @Override
                                public void onAnimationStart() {
                                    Log.d("GIF", "start");
                                }

                                @Override
                                public void onAnimationEnd() {
                                    Log.d("GIF", "end");
                                }

                                @Override
                                public void onAnimationRepeat() {
                                    Log.d("GIF", "repeat");
                                }
                            });
                        }
                    });

                    tvTitle.post(new Runnable() {
                        @Override
                        public void run() {
                            tvTitle.setText("请将另一只OnePres\n插在发送端");
                            llStep1.setVisibility(View.GONE);
                            llStep2.setVisibility(View.VISIBLE);
                            llStep3.setVisibility(View.GONE);
                        }
                    });

                    ivStep.post(new Runnable() {
                        @SuppressLint("ResourceAsColor")
                        @Override
                        public void run() {
                            ivStep.setImageResource(R.drawable.step2);
                            tvStep1.setTextColor(Color.GRAY);
                            tvStep2.setTextColor(Color.WHITE);
                            tvStep3.setTextColor(Color.WHITE);

                        }
                    });
                    // Sends a status request: bytes 0-3 are the common header and bytes 4-5 are
                    // 0x77 0x77, with every other byte zero. Replies with the same selector are
                    // parsed in onCommand. Any exception from the write is swallowed so the
                    // message handling still finishes.
                    try {
                        byte[] data = new byte[1024];
                        data[0] = 0x22;
                        data[1] = 0x22;
                        data[2] = 0x33;
                        data[3] = 0x44;

                        data[4] = 0x77;
                        data[5] = 0x77;

                        USBHidHelper.getInstance().writeBuffer(data, usbManager);
                    } catch (Exception e) {

                    }
                    break;
                // Hides the step UI and shows the video surface. startPlayThread clears isFinish,
                // so onVedio starts building frames and both decoder threads start polling their
                // queues.
                case OPEN_SCREEN_PAIR:
                    llMain.setVisibility(View.GONE);
                    playSurface.setVisibility(View.VISIBLE);
                    startPlayThread();
                    isPairing = true;
                    break;
                // stopPlayThread sets isFinish and empties both queues, so any frames buffered but
                // not yet decoded are thrown away.
                case CLOSE_SCREEN_PAIR:
                    llMain.setVisibility(View.VISIBLE);
                    playSurface.setVisibility(View.INVISIBLE);
                    stopPlayThread();
                    isPairing = false;
                    break;
                case CONNECT_DEVICE_SUCCESS:
                    // Only acts while sharing is closed and the connected UI is not already up.
                    // Because a success reply comes with every one-second poll, this check turns
                    // every reply after the first into a no-op.
                    if (!firstConnection && !setGif) {
                        MyLog.e("testtttt", "pair已连接");
                        llMain.setVisibility(View.VISIBLE);
                        playSurface.setVisibility(View.INVISIBLE);

                        // Answers the connected status with a packet using selector 0x55 0x55 and
                        // fixed values at offsets 8, 16, 17 and 18. Packets from the device with
                        // the same header and selector are parsed in onCommand as a version
                        // string.
                        byte[] data = new byte[1024];
                        data[0] = 0x22;
                        data[1] = 0x22;
                        data[2] = 0x33;
                        data[3] = 0x44;

                        data[4] = 0x55;
                        data[5] = 0x55;

                        data[8] = 0x03;

                        data[16] = 0x01;
                        data[17] = 0x01;

                        data[18] = 0x03;

                        USBHidHelper.getInstance().writeBuffer(data, usbManager);

                        if (!setGif) {
                            gifImageView3.post(new Runnable() {
                                @Override
                                public void run() {
                                    gifImageView1.setVisibility(View.GONE);
                                    gifImageView2.setVisibility(View.GONE);
                                    gifImageView3.setVisibility(View.VISIBLE);
                                    frameAnimation.setRes(gifImageView3, getResC());
                                    frameAnimation.setAnimationListener(new FrameAnimation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart() {
                                            Log.d("GIF", "start");
                                        }

                                        @Override
                                        public void onAnimationEnd() {
                                            Log.d("GIF", "end");
                                        }

                                        @Override
                                        public void onAnimationRepeat() {
                                            Log.d("GIF", "repeat");
                                        }
                                    });
                                }
                            });
                            // Set right here on the main thread, before the posted runnables run,
                            // so a status reply handled in the meantime already sees it.
                            setGif = true;

                            // The animation is paused when sharing starts, so it has to be
                            // restarted to play again on the connected step.
                            if (frameAnimation != null && frameAnimation.isPause()) {
                                frameAnimation.restartAnimation();
                            }

                            llStep.post(new Runnable() {
                                @SuppressLint("ResourceAsColor")
                                @Override
                                public void run() {
                                    llStep.setVisibility(View.VISIBLE);

                                }
                            });

                            tvTitle.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvTitle.setText("请按压发送端的\nOnePres开始投屏");
                                    llStep1.setVisibility(View.GONE);
                                    llStep2.setVisibility(View.GONE);
                                    llStep3.setVisibility(View.VISIBLE);
                                }
                            });

                            ivStep.post(new Runnable() {
                                @SuppressLint("ResourceAsColor")
                                @Override
                                public void run() {

                                    ivStep.setImageResource(R.drawable.step3);
                                    tvStep1.setTextColor(Color.GRAY);
                                    tvStep2.setTextColor(Color.GRAY);
                                    tvStep3.setTextColor(Color.WHITE);

                                }
                            });

                            tvContent.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (PCName != null && !PCName.equals("")) {
                                        tvContent.setText("已连接成功");
                                    } else {
                                        tvContent.setText("已连接成功");
                                    }
                                }
                            });
                        }
                    }
                    break;
                // On a not-connected status, the UI goes back to step two. setGif and
                // firstConnection are cleared so that the next connected reply redraws the
                // connected step.
                case CONNECT_DEVICE_FAILED:
                    MyLog.e("testtttt", "pair已断开");
                    llMain.setVisibility(View.VISIBLE);
                    playSurface.setVisibility(View.INVISIBLE);

                    setGif = false;
                    firstConnection = false;
                    gifImageView2.post(new Runnable() {
                        @Override
                        public void run() {
                            gifImageView1.setVisibility(View.GONE);
                            gifImageView2.setVisibility(View.VISIBLE);
                            gifImageView3.setVisibility(View.GONE);
                            frameAnimation.setRes(gifImageView2, getResB());
                            frameAnimation.setAnimationListener(new FrameAnimation.AnimationListener() {
                                @Override
                                public void onAnimationStart() {
                                    Log.d("GIF", "start");
                                }

                                @Override
                                public void onAnimationEnd() {
                                    Log.d("GIF", "end");
                                }

                                @Override
                                public void onAnimationRepeat() {
                                    Log.d("GIF", "repeat");
                                }
                            });
                            if (frameAnimation != null && frameAnimation.isPause()) {
                                frameAnimation.restartAnimation();
                            }

                            llStep.post(new Runnable() {
                                @SuppressLint("ResourceAsColor")
                                @Override
                                public void run() {
                                    llStep.setVisibility(View.VISIBLE);

                                }
                            });
                        }

                    });
                    tvTitle.post(new Runnable() {
                        @Override
                        public void run() {
                            tvTitle.setText("请将另一只OnePres\n插在发送端");
                            llStep1.setVisibility(View.GONE);
                            llStep2.setVisibility(View.VISIBLE);
                            llStep3.setVisibility(View.GONE);
                        }
                    });

                    ivStep.post(new Runnable() {
                        @SuppressLint("ResourceAsColor")
                        @Override
                        public void run() {

                            ivStep.setImageResource(R.drawable.step2);
                            tvStep1.setTextColor(Color.GRAY);
                            tvStep2.setTextColor(Color.WHITE);
                            tvStep3.setTextColor(Color.WHITE);

                        }
                    });
                    break;
            }

        }
    };

    /**
     * PCName is taken from a status reply starting at offset 20. PCVersion is taken from a 0x55
     * 0x55 reply and keeps only the text before the first hyphen.
     */
    String PCName;
    String PCVersion;

    LinearLayout llDiff;
    TextView tvDiffrentTitle;
    TextView tvDiffrentContent;
    TextView tvVersion;
    private TextView tvModel;
    LinearLayout llError;

    /**
     * Decimal strings of the signed bytes 18 and 19 of a connected status reply; for example, byte
     * 0x02 becomes "2". V1 equal to "0" means the device reports no software mismatch.
     */
    String V1;
    String V2;
    private LinearLayout llMain;
    /**
     * Track which mismatch banner is active. basicDiff comes from the device status and wins over
     * apkDiff: while it is set, the app-version check in onCommand returns before it can show its
     * own banner.
     */
    boolean basicDiff = false;
    boolean apkDiff = false;
    /**
     * Compared, after trimming, with the version prefix the device reports. Any difference raises
     * the app-update banner.
     */
    public static String LocalVersion = "0.5.1.7";

    /**
     * Receives the result broadcast of the permission request. Its action string is the same one
     * used to build pendingIntent in onCreate, and the block is synchronized on the receiver
     * object itself.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // On a grant, the device is handed to USBHidHelper before
                    // GRADN_PERMISSON_SUCCESS is sent, so the first status write has a device to
                    // use. On a denial, a toast is shown and permission is requested again, so the
                    // system prompt comes back until it is granted.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // FIND_DEVICE_SUCCESS runs the permission check again.
                        handler.sendEmptyMessage(FIND_DEVICE_SUCCESS);
                        if (usbDevice != null) {
                            USBHidHelper.getInstance().setUsbDevice(usbDevice);
                            handler.sendEmptyMessage(GRADN_PERMISSON_SUCCESS);
                        }
                    } else {
                        Log.d("denied", "permission denied for device " + usbDevice);
                        Toast.makeText(MainActivity.this, "无法获得USB试用权限，请手动授权", Toast.LENGTH_SHORT).show();
                        usbManager.requestPermission(usbDevice, pendingIntent);
                    }
                }
            }
        }
    };
    /**
     * Static, and replaced when a matching device is attached. Every write to USBHidHelper passes
     * it in.
     */
    static UsbManager usbManager;
    private PendingIntent pendingIntent;
    private UsbDevice usbDevice;


    Thread checkConnectionThread = new Thread() {
        public void run() {
            super.run();
            USBHidHelper.getInstance().checkConnection(usbMessageListener);
        }
    };


    /**
     * Its callbacks run on the thread that reads USB data, not the main thread. That is why every
     * view change in it goes through View.post or a handler message.
     */
    USBHidHelper.USBMessageListener usbMessageListener = new USBHidHelper.USBMessageListener() {

        // Wall-clock times of the last two flushed video frames. Their difference is shown on
        // tvreceive as the gap between received frames.
        long currentTime = 0;
        long lastTime = 0;
        long frameInterval = 0;


        @Override
        public void onCommand(byte[] buffer) {
            // Every packet is checked for the same four-byte header. Bytes 4-5 then pick the
            // group: 0x22 0x22 controls sharing, 0x77 0x77 is a status reply, 0xaa 0xaa is an
            // error and 0x55 0x55 carries a version. Packets matching none of these are ignored.
            if (buffer[0] == 0x22 && buffer[1] == 0x22 && buffer[2] == 0x33 && buffer[3] == 0x44) {
                if (buffer[4] == 0x22 && buffer[5] == 0x22) {
                    // Start sharing is byte 8 = 2, byte 16 = 4 and byte 17 = 2. firstConnection is
                    // set before the message is sent, so stateRunnable stops polling at once.
                    if (buffer[8] == 0x02 && buffer[16] == 0x04 && buffer[17] == 0x02) {
                        MyLog.e("testtttt", "04 开启投屏");
                        firstConnection = true;

                        handler.sendEmptyMessage(OPEN_SCREEN_PAIR);

                        // Sends the same command back to the device, field for field, to
                        // acknowledge the start.
                        byte[] data = new byte[1024];
                        data[0] = 0x22;
                        data[1] = 0x22;
                        data[2] = 0x33;
                        data[3] = 0x44;

                        data[4] = 0x22;
                        data[5] = 0x22;

                        data[8] = 0x02;

                        data[16] = 0x04;
                        data[17] = 0x02;

                        USBHidHelper.getInstance().writeBuffer(data, usbManager);
                        if (frameAnimation != null) {
                            frameAnimation.pauseAnimation();
                        }

                        tvVersion.post(new Runnable() {
                            @Override
                            public void run() {
                                tvVersion.setVisibility(View.GONE);
                            }
                        });

                        llStep.post(new Runnable() {
                            @SuppressLint("ResourceAsColor")
                            @Override
                            public void run() {
                                llStep.setVisibility(View.GONE);

                            }
                        });
                    } else if (buffer[8] == 0x02 && buffer[16] == 0x05) {
                        // Stop sharing is byte 8 = 2 and byte 16 = 5. The acknowledgement copies
                        // byte 17 from the request instead of using a fixed value.
                        MyLog.e("testtttt", "05 关闭投屏");
                        firstConnection = false;
                        handler.sendEmptyMessage(CLOSE_SCREEN_PAIR);

                        byte[] data = new byte[1024];
                        data[0] = 0x22;
                        data[1] = 0x22;
                        data[2] = 0x33;
                        data[3] = 0x44;

                        data[4] = 0x22;
                        data[5] = 0x22;

                        data[8] = 0x02;

                        data[16] = 0x05;
                        data[17] = buffer[17];

                        USBHidHelper.getInstance().writeBuffer(data, usbManager);
                        if (frameAnimation != null) {
                            frameAnimation.restartAnimation();
                        }

                        tvVersion.post(new Runnable() {
                            @Override
                            public void run() {
                                tvVersion.setVisibility(View.GONE);
                            }
                        });

                        llStep.post(new Runnable() {
                            @SuppressLint("ResourceAsColor")
                            @Override
                            public void run() {
                                llStep.setVisibility(View.VISIBLE);

                            }
                        });
                    }
                } else if (buffer[4] == 0x77 && buffer[5] == 0x77) {
                    // A status reply with bytes 16-17 equal to 1,1 means connected and 0,0 means
                    // not connected. Any other pair sends no connection message, although the name
                    // parsing below can still run.
                    if (buffer[16] == 0x01 && buffer[17] == 0x01) {

                        // V1 picks the banner text. For example, byte 18 = 1 gives "1" and the
                        // banner asks to update the other device, "2" asks to update this one, and
                        // any other non-zero value gives a generic update prompt.
                        V1 = String.valueOf(buffer[18]);
                        V2 = String.valueOf(buffer[19]);
                        if (!V1.equals("0")) {
                            basicDiff = true;
                            // firstDiff limits the banner to one showing per activity creation,
                            // because onCreate sets it to true and this branch clears it. The
                            // banner then hides itself after five seconds.
                            if (firstDiff) {
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                llDiff.setVisibility(View.GONE);
                                            }
                                        }, 5000);

                                llDiff.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (V1.equals("1")) {
                                            tvDiffrentTitle.setText("两只OnePres的软件版本不同");
                                            tvDiffrentContent.setText("请将另一只OnePres连接电脑更新软件，获得\n更佳性能");
                                            llDiff.setVisibility(View.VISIBLE);
                                        } else if (V1.equals("2")) {
                                            tvDiffrentTitle.setText("两只OnePres的软件版本不同");
                                            tvDiffrentContent.setText("请更新当前OnePres的软件版本，获得更佳性能");
                                            llDiff.setVisibility(View.VISIBLE);
                                        } else {
                                            tvDiffrentTitle.setText("两只OnePres的软件版本不同");
                                            tvDiffrentContent.setText("请更新OnePres的软件版本");
                                            llDiff.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                firstDiff = false;
                            }
                        } else {
                            // With no device-side mismatch, the banner is only hidden if the
                            // app-version check has not raised its own banner.
                            basicDiff = false;
                            if (!apkDiff) {
                                llDiff.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        llDiff.setVisibility(View.GONE);
                                    }
                                });
                            }

                        }

                        // Sent on every connected reply whatever the mismatch state. The
                        // CONNECT_DEVICE_SUCCESS branch filters out the repeats.
                        handler.sendEmptyMessage(CONNECT_DEVICE_SUCCESS);
                    } else if (buffer[16] == 0x00 && buffer[17] == 0x00) {
                        llError.post(new Runnable() {
                            @Override
                            public void run() {
                                llError.setVisibility(View.GONE);
                            }

                        });
                        handler.sendEmptyMessage(CONNECT_DEVICE_FAILED);
                    }
                    // The name length is byte 8 minus 4, and the name starts at offset 20. For
                    // example, byte 8 = 10 copies bytes 20 to 25. Because bytes are signed, a
                    // value above 127 reads as negative and skips this block, and byte 8 = 3 gives
                    // -1, which fails the range check. The bound keeps the copy inside the buffer,
                    // at most 1004 bytes for a 1024-byte packet.
                    if (buffer[8] > 2) {
                        int nameLen = buffer[8] - 4;
                        if (nameLen >= 0 && nameLen <= buffer.length - 20) {
                            byte[] name = new byte[nameLen];
                            System.arraycopy(buffer, 20, name, 0, name.length);
                            // Decoded with the platform default charset, and the whole copied
                            // length is used without cutting at a zero byte.
                            PCName = new String(name);
                        }

                        tvContent.post(new Runnable() {
                            @SuppressLint("ResourceAsColor")
                            @Override
                            public void run() {
                                tvContent.setText("已连接成功");

                            }
                        });
                    }
                } else if (buffer[4] == (byte) 0xaa && buffer[5] == (byte) 0xaa) {
                    // Shows the error panel. It is hidden again when a not-connected status reply
                    // arrives.
                    llError.post(new Runnable() {
                        @Override
                        public void run() {
                            llError.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (buffer[4] == 0x55 && buffer[5] == 0x55) {
                    if (buffer[16] == 0x01 && buffer[17] == 0x01) {
                        byte[] name = new byte[32];
                        System.arraycopy(buffer, 18, name, 0, 32);
                        PCVersion = tostr(name);
                        String[] PC = PCVersion.split("-");
                        PCVersion = PC[0];

                        if (!PCVersion.trim().equals(LocalVersion)) {
                            // A device-side mismatch banner takes priority. The return leaves
                            // onCommand without touching apkDiff.
                            if (basicDiff) {
                                return;
                            } else {
                                apkDiff = true;
                                if (firstDiff) {
                                    firstDiff = false;
                                    handler.postDelayed(
                                            () -> llDiff.setVisibility(View.GONE), 5000);

                                    llDiff.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvDiffrentTitle.setText("电视端应用软件版本需要更新");
                                            tvDiffrentContent.setText("请卸载当前应用并重新安装");
                                            llDiff.setVisibility(View.VISIBLE);
                                        }
                                    });

                                }
                            }
                        }
                    }
                }
            }
        }

        // Every audio chunk becomes its own queued frame, with no reassembly. put blocks this
        // reader thread if the audio queue is full.
        @Override
        public void onAudio(byte[] buffer, int timestamp) {

            try {
                addAudioFrame(buffer, timestamp);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Rebuilds one video frame from USB chunks. Chunks are appended to VideoFrame until a
        // chunk arrives flagged isFullFrame. That chunk is appended first, then the whole buffer
        // is queued as one frame. Example: chunks of 1000 and 1000 bytes, then 500 bytes with
        // isFullFrame set, queue one 2500-byte frame.
        @Override
        public void onVedio(byte[] buffer, int bufferLen, boolean isFullFrame, int timestamp, boolean error) {
            // While sharing is closed, any partial frame is dropped. Otherwise the chunk is
            // appended only if it fits strictly inside VideoFrame; for example, 5,242,000 bytes
            // held plus a 1,000-byte chunk passes 5,242,880, so the frame restarts empty and this
            // chunk is not copied.
            if (isFinish) {
                frameLen = 0;
            } else {
                if (frameLen + bufferLen < VideoFrame.length) {
                    System.arraycopy(buffer, 0, VideoFrame, frameLen, bufferLen);
                    frameLen += bufferLen;
                } else {
                    //抛弃数据
                    frameLen = 0;
                }
            }

            // The error flag stays set until the next flush, so one bad chunk marks the whole
            // frame.
            if (error) {
                haveError = true;
            }


            // Only an isFullFrame chunk flushes. Every other chunk just accumulates and returns
            // here.
            if (!isFullFrame) {
                return;
            }


            try {

                // A frame with any erroring chunk is dropped whole. copyOfRange gives the queued
                // frame its own array, because VideoFrame is reused for the next frame.
                if (!haveError) {
                    addVideoFrame(Arrays.copyOfRange(VideoFrame, 0, frameLen), timestamp);
                } else {
                    Log.e("FrameLose", "抛弃一个缺失的帧");
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The gap is measured from the previous flush. The first flush is measured from zero,
            // so it shows the full clock value.
            currentTime = System.currentTimeMillis();
            frameInterval = currentTime - lastTime;

            tvreceive.post(new Runnable() {
                @Override
                public void run() {
                    tvreceive.setText(frameInterval + "/ms");
                }
            });

            lastTime = currentTime;

            // Reset for the next frame even when this one was dropped, so leftover bytes or errors
            // never carry over.
            frameLen = 0;
            haveError = false;
        }

    };

    /**
     * Also bound to the main thread's looper. Only the first status poll is scheduled through it.
     */
    Handler stateHandler = new Handler();
    /**
     * While permission is held and sharing is closed, it sends the same 0x77 0x77 status request
     * as the permission step. It reposts itself through handler every second whether or not it
     * sent anything, so polling picks up again once sharing stops.
     */
    Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPermisson && !firstConnection) {
                byte[] data = new byte[1024];
                data[0] = 0x22;
                data[1] = 0x22;
                data[2] = 0x33;
                data[3] = 0x44;

                data[4] = 0x77;
                data[5] = 0x77;

                USBHidHelper.getInstance().writeBuffer(data, usbManager);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Integer division, so the value is 33 ms, one frame at 30 per second.
     */
    public int PRE_FRAME_TIME = 1000 / 30;


    /**
     * Decoder threads are started before any surface exists. This works because isFinish starts
     * true, so they only spin until sharing opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        //设置显示常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        gifImageView1 = findViewById(R.id.gif_animation1);
        gifImageView2 = findViewById(R.id.gif_animation2);
        gifImageView3 = findViewById(R.id.gif_animation3);

        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);

        tvSpeed = findViewById(R.id.speed);
        tvFrame = findViewById(R.id.frame);
        tvdecode = findViewById(R.id.decode);
        tvreceive = findViewById(R.id.receive);
        tvaacdecode = findViewById(R.id.aacdecode);
        tvauvi = findViewById(R.id.auvi);

        tvStep1 = findViewById(R.id.tv_step1);
        tvStep2 = findViewById(R.id.tv_step2);
        tvStep3 = findViewById(R.id.tv_step3);

        llStep1 = findViewById(R.id.ll_step1);
        llStep2 = findViewById(R.id.ll_step2);
        llStep3 = findViewById(R.id.ll_step3);
        llStep = findViewById(R.id.ll_step);
        ivStep = findViewById(R.id.iv_step);
        time = findViewById(R.id.tv_time);

        llDiff = findViewById(R.id.ll_diff);
        tvDiffrentTitle = findViewById(R.id.tv_difftitle);
        tvDiffrentContent = findViewById(R.id.tv_diffcontent);
        llError = findViewById(R.id.ll_error);

        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // toMain must be false before the decoder threads start, or their loops would exit at
        // once.
        toMain = false;
        firstDiff = true;


        // Registers the surface callbacks that create the codecs when the play surface appears.
        initSurface();

        //初始化队列
        audioQueue = new LinkedBlockingQueue<>(50000);
        videoQueue = new LinkedBlockingQueue<>(50000);

        //初始化音频播放
        audioTrack = new MyAudioTrack(48000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack.init();

        //启动aac解码器
        aacDecodeThread = new AACDecodeThread();
        // Both decoder threads run for the life of the activity. They only leave their loop when
        // toMain is set, which onDestroy does.
        aacDecodeThread.setPriority(Thread.MAX_PRIORITY);
        aacDecodeThread.start();

        //启动解码器
        decodeThread = new DecodeThread();
        decodeThread.setPriority(Thread.MAX_PRIORITY);
        decodeThread.start();


        tvVersion = findViewById(R.id.tv_version);
        tvModel = findViewById(R.id.tv_model);
        tvVersion.setText(getAppVersionName(MainActivity.this));
        llMain = findViewById(R.id.main);


        gifImageView1.setVisibility(View.VISIBLE);
        gifImageView2.setVisibility(View.GONE);
        gifImageView3.setVisibility(View.GONE);

        firstDiff = true;

        // Starts on the first image view with the step-one frames from getResA.
        frameAnimation = new FrameAnimation(gifImageView1, getResA(), 10, true);

        frameAnimation.setAnimationListener(new FrameAnimation.AnimationListener() {
            @Override
            public void onAnimationStart() {
                Log.d("GIF", "start");
            }

            @Override
            public void onAnimationEnd() {
                Log.d("GIF", "end");
            }

            @Override
            public void onAnimationRepeat() {
                Log.d("GIF", "repeat");
            }
        });

        tvTitle.setText("请将OnePres插在电视上");
        llStep1.setVisibility(View.VISIBLE);
        llStep2.setVisibility(View.GONE);
        llStep3.setVisibility(View.GONE);

        ivStep.setImageResource(R.drawable.step1);
        tvStep1.setTextColor(Color.WHITE);
        tvStep2.setTextColor(Color.WHITE);
        tvStep3.setTextColor(Color.WHITE);


        // The pending intent fires the permission broadcast that mUsbReceiver is listening for.
        // The plug filter covers both attach and detach.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        //过滤插拔设备
        IntentFilter filterPlug = new IntentFilter();
        filterPlug.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterPlug.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Both receivers are unregistered in onDestroy and in onBackPressed.
        registerReceiver(mUsbReceiver, filter);
        registerReceiver(mUsbplugReceiver, filterPlug);


        // Starts the one-second polling for the paired device.
        findDeviceThread = new FindDeviceThread();
        findDeviceThread.start();
    }

    /**
     * On detach of a device with VendorID, it stops USB I/O and the discovery and reader threads,
     * resets the state flags and returns to step one. On attach of such a device, it starts
     * discovery again.
     */
    BroadcastReceiver mUsbplugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                MyLog.e("testtttt", "拔出usb了");
                UsbDevice mdevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (mdevice != null) {
                    if (mdevice.getVendorId() == VendorID) {
                        //停止USB通信及查找、读取线程
                        USBHidHelper.getInstance().doStop();
                        // Interrupting FindDeviceThread while it sleeps makes it return without
                        // sending FIND_DEVICE_SUCCESS.
                        if (findDeviceThread != null) {
                            findDeviceThread.interrupt();
                        }
                        findDeviceThread = null;
                        if (readBufferThread != null) {
                            readBufferThread.interrupt();
                        }
                        readBufferThread = null;
                        // Clearing isPermisson stops stateRunnable from sending and lets the next
                        // permission success start a new reader thread.
                        isPermisson = false;
                        firstConnection = false;

                        gifImageView1.post(new Runnable() {
                            @Override
                            public void run() {
                                gifImageView1.setVisibility(View.VISIBLE);
                                gifImageView2.setVisibility(View.GONE);
                                gifImageView3.setVisibility(View.GONE);
                                frameAnimation.setRes(gifImageView1, getResA());
                                frameAnimation.setAnimationListener(new FrameAnimation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart() {
                                        Log.d("GIF", "start");
                                    }

                                    @Override
                                    public void onAnimationEnd() {
                                        Log.d("GIF", "end");
                                    }

                                    @Override
                                    public void onAnimationRepeat() {
                                        Log.d("GIF", "repeat");
                                    }
                                });
                            }
                        });

                        if (frameAnimation != null) {
                            frameAnimation.restartAnimation();
                        }


                        tvTitle.post(new Runnable() {
                            @Override
                            public void run() {
                                tvTitle.setText("请将OnePres插在电视上");
                                llStep1.setVisibility(View.VISIBLE);
                                llStep2.setVisibility(View.GONE);
                                llStep3.setVisibility(View.GONE);
                            }
                        });

                        ivStep.post(new Runnable() {
                            @SuppressLint("ResourceAsColor")
                            @Override
                            public void run() {

                                ivStep.setImageResource(R.drawable.step1);
                                tvStep1.setTextColor(Color.WHITE);
                                tvStep2.setTextColor(Color.WHITE);
                                tvStep3.setTextColor(Color.WHITE);

                            }
                        });


                        // Broadcast receivers run on the main thread, so these views can be
                        // changed directly.
                        llMain.setVisibility(View.VISIBLE);
                        playSurface.setVisibility(View.INVISIBLE);
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice mdevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Each matching attach starts a new FindDeviceThread, which repeats the whole
                // discovery and permission chain.
                if (mdevice.getVendorId() == VendorID) {
                    usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    findDeviceThread = new FindDeviceThread();
                    findDeviceThread.start();
                }
            }
        }
    };

    /**
     * One-shot flag for the mismatch banners. onCreate sets it, and the first banner shown clears
     * it.
     */
    boolean firstDiff = true;

    /**
     * Only continues when adjustPermission returns true. Otherwise GRADN_PERMISSON_SUCCESS can
     * only come from mUsbReceiver after the permission broadcast.
     */
    private void grandPermisson() {
        if (USBHidHelper.getInstance().adjustPermission(usbManager, pendingIntent, this)) {
            handler.sendEmptyMessage(GRADN_PERMISSON_SUCCESS);
        }
    }


    /**
     * Polls for the paired device once a second until it is found or the thread is interrupted,
     * which ends it without a message. The first-step screen is re-posted on each try. On success
     * it sends FIND_DEVICE_SUCCESS, which starts the permission request.
     */
    private class FindDeviceThread extends Thread {
        /**
         * Naming the thread makes it easy to pick out in thread dumps.
         */
        public FindDeviceThread() {
            super("FindDeviceThread");
        }

        @Override
        public void run() {
            super.run();
            // The loop sleeps before each try, so the first findPair call happens one second after
            // start.
            isSuccess = false;
            while (!isSuccess) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                isSuccess = USBHidHelper.getInstance().findPair(usbManager);
                // Redrawing the first step on each miss keeps the screen at step one for as long
                // as the device is not found.
                setGif = false;
                gifImageView1.post(new Runnable() {
                    @Override
                    public void run() {
                        gifImageView1.setVisibility(View.VISIBLE);
                        gifImageView2.setVisibility(View.GONE);
                        gifImageView3.setVisibility(View.GONE);
                        frameAnimation.setRes(gifImageView1, getResA());
                        frameAnimation.setAnimationListener(new FrameAnimation.AnimationListener() {
                            @Override
                            public void onAnimationStart() {
                                Log.d("GIF", "start");
                            }

                            @Override
                            public void onAnimationEnd() {
                                Log.d("GIF", "end");
                            }

                            @Override
                            public void onAnimationRepeat() {
                                Log.d("GIF", "repeat");
                            }
                        });
                    }
                });

                tvTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTitle.setText("请将OnePres插在电视上");
                        llStep1.setVisibility(View.VISIBLE);
                        llStep2.setVisibility(View.GONE);
                        llStep3.setVisibility(View.GONE);
                    }
                });

                ivStep.post(new Runnable() {
                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void run() {

                        ivStep.setImageResource(R.drawable.step1);
                        tvStep1.setTextColor(Color.WHITE);
                        tvStep2.setTextColor(Color.WHITE);
                        tvStep3.setTextColor(Color.WHITE);

                    }
                });
            }
            // Reached only when findPair has returned true.
            handler.sendEmptyMessage(FIND_DEVICE_SUCCESS);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The unregister calls are wrapped, so a receiver that is not registered cannot stop the
        // exit. System.exit then ends the decoder threads, before onDestroy could.
        try {
            unregisterReceiver(mUsbReceiver);
            unregisterReceiver(mUsbplugReceiver);
        } catch (Exception e) {
            e.toString();
        }
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both decoder loops test toMain on each pass and exit once it is set.
        toMain = true;
        if (findDeviceThread != null) {
            findDeviceThread.interrupt();
        }
        // The receivers were registered in onCreate. onBackPressed may already have removed them.
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(mUsbplugReceiver);
    }


    /**
     * isFinish is set first, so the decoder threads stop polling and onVedio stops appending
     * before the queues are emptied.
     */
    public void stopPlayThread() {
        isFinish = true;
        videoQueue.clear();
        audioQueue.clear();
    }

    /**
     * Clearing isFinish lets onVedio build frames and the decoder threads drain their queues.
     */
    public void startPlayThread() {
        isFinish = false;
    }

    /**
     * The same brand test picks the video decoder in every callback. The null checks make created
     * and changed build the codecs only once per surface lifetime, and destroyed stops them and
     * sets them to null so the next surface gets new ones.
     */
    private void initSurface() {
        playSurface = findViewById(R.id.play_surface);
        holder = playSurface.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Brands other than the two named here use MediaCodecUtil2. Those two use
                // MediaCodecUtil, which DecodeThread also passes the tvdecode view.
                if (!Build.BRAND.toUpperCase().equals("XIAOMI") && !Build.BRAND.toUpperCase().equals("HIDPT")) {
                    if (codecUtil2 == null) {
                        codecUtil2 = new MediaCodecUtil2(holder);
                        codecUtil2.startCodec();
                    }
                    if (audioUtil == null) {
                        audioUtil = new AACDecoderUtil();
                        audioUtil.startCodec();
                    }
                } else {
                    if (codecUtil == null) {
                        codecUtil = new MediaCodecUtil(holder);
                        codecUtil.startCodec();
                    }
                    if (audioUtil == null) {
                        audioUtil = new AACDecoderUtil();
                        audioUtil.startCodec();
                    }
                }

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (!Build.BRAND.toUpperCase().equals("XIAOMI") && !Build.BRAND.toUpperCase().equals("HIDPT")) {
                    if (codecUtil2 == null) {
                        codecUtil2 = new MediaCodecUtil2(holder);
                        codecUtil2.startCodec();
                    }
                    if (audioUtil == null) {
                        audioUtil = new AACDecoderUtil();
                        audioUtil.startCodec();
                    }
                } else {
                    if (codecUtil == null) {
                        codecUtil = new MediaCodecUtil(holder);
                        codecUtil.startCodec();
                    }
                    if (audioUtil == null) {
                        audioUtil = new AACDecoderUtil();
                        audioUtil.startCodec();
                    }
                }

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (!Build.BRAND.toUpperCase().equals("XIAOMI") && !Build.BRAND.toUpperCase().equals("HIDPT")) {
                    if (codecUtil2 != null) {
                        codecUtil2.stopCodec();
                        codecUtil2 = null;
                    }
                    if (audioUtil != null) {
                        audioUtil.stopCodec();
                        audioUtil = null;
                    }
                } else {
                    if (codecUtil != null) {
                        codecUtil.stopCodec();
                        codecUtil = null;
                    }
                    if (audioUtil != null) {
                        audioUtil.stopCodec();
                        audioUtil = null;
                    }
                }
            }

        });
    }

    /**
     * Busy-waits without sleeping while isFinish is set or the queue is empty. Any exception from
     * the codec call is printed and the loop goes on; the frame already polled is not retried.
     */
    private class DecodeThread extends Thread {
        public DecodeThread() {
            super("DecodeThread");
        }

        @Override
        public void run() {
            super.run();

            while (!toMain) {
                if (!isFinish) {
                    try {
                        if (videoQueue.size() == 0) {
                            continue;
                        }

                        // Must match the brand test in initSurface so that it calls the codec that
                        // was actually created.
                        if (!Build.BRAND.toUpperCase().equals("XIAOMI") && !Build.BRAND.toUpperCase().equals("HIDPT")) {
                            codecUtil2.onFrame(videoQueue.poll());
                        } else {
                            codecUtil.onFrame(videoQueue.poll(), 0, 0, tvdecode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same loop as DecodeThread, but for audio. Exceptions are dropped silently, and the polled
     * frame is lost.
     */
    private class AACDecodeThread extends Thread {
        public AACDecodeThread() {
            super("AACDecodeThread");
        }

        @Override
        public void run() {
            super.run();
            while (!toMain) {
                if (!isFinish) {
                    try {
                        if (audioQueue.size() == 0) {
                            continue;
                        }
                        audioUtil.decode(audioQueue.poll(), audioTrack, tvaacdecode);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    /**
     * Returns an empty string if the package info cannot be found. onCreate shows the result in
     * tvVersion.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getApplicationContext()
                    .getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }


    /**
     * Blocks the calling USB thread while videoQueue is full, until a decoder thread polls or
     * stopPlayThread clears it.
     */
    final void addVideoFrame(byte[] data, int timestamp) throws InterruptedException {
        videoQueue.put(new Frame(data, timestamp));
    }

    final void addAudioFrame(byte[] data, int timestamp) throws InterruptedException {
        audioQueue.put(new Frame(data, timestamp));
    }

    /**
     * The switch has only a default case, so every key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Turns the typed array into drawable ids for the step-one animation. A missing entry becomes
     * -1, and the typed array is recycled once read. getResB and getResC do the same for steps two
     * and three.
     */
    private int[] getResA() {
        TypedArray ar = this.getResources().obtainTypedArray(R.array.a);
        int len = ar.length();
        int[] resId = new int[len];
        for (int i = 0; i < len; i++) {
            resId[i] = ar.getResourceId(i, -1);
        }
        ar.recycle();
        return resId;
    }

    private int[] getResB() {
        TypedArray ar = this.getResources().obtainTypedArray(R.array.b);
        int len = ar.length();
        int[] resId = new int[len];
        for (int i = 0; i < len; i++) {
            resId[i] = ar.getResourceId(i, -1);
        }
        ar.recycle();
        return resId;
    }


    private int[] getResC() {
        TypedArray ar = this.getResources().obtainTypedArray(R.array.c);
        int len = ar.length();
        int[] resId = new int[len];
        for (int i = 0; i < len; i++) {
            resId[i] = ar.getResourceId(i, -1);
        }
        ar.recycle();
        return resId;
    }

    String tostr(byte[] str) {
        try {
            int len = 0;
            for (int i = 0; i < str.length; i++) {
                if (str[i] == 0) {
                    len = i;
                    break;
                }
            }
            return new String(str, 0, len, "UTF-8");
        } catch (Exception e) {
            Log.e("MainActivity", e.toString());
            return "";
        }
    }
}
