package com.garnelix.pair;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Plays a set of frames on an ImageView, each for a fixed time, on the main thread. The frames
 * loop when repeat is set. Pause and restart may be called from any thread.
 */
public class FrameAnimation {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int duration;
    private final boolean repeat;
    private ImageView imageView;
    private int[] frames;
    private int current;
    private boolean starting;
    private volatile boolean pause = false;
    private AnimationListener animationListener;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // pauseAnimation may run on another thread while a run is already under way; the
            // volatile flag stops that run from drawing or posting again.
            if (pause) {
                return;
            }
            if (starting) {
                starting = false;
                if (animationListener != null) {
                    animationListener.onAnimationStart();
                }
            }
            // An empty frames array throws here on the first run.
            imageView.setImageResource(frames[current]);
            if (current < frames.length - 1) {
                current++;
            } else if (repeat) {
                current = 0;
                if (animationListener != null) {
                    animationListener.onAnimationRepeat();
                }
            } else {
                if (animationListener != null) {
                    animationListener.onAnimationEnd();
                }
                return;
            }
            handler.postDelayed(this, duration);
        }
    };

    /**
     * Each run of nextFrame shows one frame and posts the next run after duration milliseconds, so
     * only one chain may be queued at a time.
     */
    public FrameAnimation(ImageView imageView, int[] frames, int duration, boolean repeat) {
        this.duration = duration;
        this.repeat = repeat;
        setRes(imageView, frames);
    }

    /**
     * Moves the animation to another view and frame set, starting again from the first frame.
     */
    public void setRes(ImageView imageView, int[] frames) {
        // Drops a queued run first; otherwise two chains would each advance current and frames
        // would go twice as fast.
        handler.removeCallbacks(nextFrame);
        this.imageView = imageView;
        this.frames = frames;
        current = 0;
        // onAnimationStart fires on the first frame after every setRes. The pause flag is kept, so
        // a paused animation stays paused.
        starting = true;
        handler.post(nextFrame);
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void pauseAnimation() {
        pause = true;
        handler.removeCallbacks(nextFrame);
    }

    public boolean isPause() {
        return pause;
    }

    /**
     * Goes on from the frame where the animation was paused; does nothing while it runs.
     */
    public void restartAnimation() {
        if (pause) {
            pause = false;
            // Removing before posting keeps a single chain even if a run is still queued.
            handler.removeCallbacks(nextFrame);
            handler.post(nextFrame);
        }
    }

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationRepeat();
    }
}
