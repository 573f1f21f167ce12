package com.garnelix.pair.stubs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelix.pair.MainActivity;
import com.garnelix.pair.R;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the TV around MainActivity under Robolectric, its host: it creates the activity as the
 * TV's launcher does, keeps the main looper in step with real time, and plays the host's parts
 * that Robolectric lacks (USB service and permission dialog, the play surface's compositor, the
 * hardware decoders). The launcher and the tests drive the app through it.
 */
public class Tv {
    public final OnePresDongle dongle = new OnePresDongle();
    public MainActivity activity;
    private PlaySurface playSurface;

    /** Starts the app as the TV's launcher does, on a TV of the given brand. */
    public Tv start(String brand) {
        ShadowBuild.setBrand(brand);
        TvUsbManager.reset();
        TvDecoders.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        playSurface = new PlaySurface(activity.findViewById(R.id.play_surface));
        return this;
    }

    /** Runs the main looper in step with real time until done holds or the time is up. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        long start = realMillis();
        long last = start;
        while (true) {
            long now = realMillis();
            // Robolectric's clock stands still unless advanced, so delayed posts would never fall
            // due without this step.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            // Runs the tasks that are due, a while at most: a codec's callbacks may keep posting
            // new ones at once, as on a real main thread.
            runDueTasks();
            playSurface.follow();
            if (done.getAsBoolean()) {
                // Also runs what was posted along with the change waited for.
                runDueTasks();
                return true;
            }
            if (now - start >= millis) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private static void runDueTasks() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long start = realMillis();
        while (!looper.isIdle() && realMillis() - start < 50) {
            looper.runOneTask();
        }
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    private static long realMillis() {
        return java.time.Instant.now().toEpochMilli();
    }

    public void plug() {
        TvUsbManager.plug(dongle);
    }

    /** Pulls the dongle out: the app is told, then the connection ends. */
    public void unplug() {
        TvUsbManager.unplug();
        // Lets the app handle the detach broadcast while the connection still answers.
        run(100);
        dongle.disconnect();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The entry name of the drawable that an image view shows. */
    public String image(int id) {
        int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return res <= 0 ? "-" : activity.getResources().getResourceEntryName(res);
    }

    private String color(int id) {
        int color = ((TextView) activity.findViewById(id)).getCurrentTextColor();
        return color == Color.WHITE ? "white" : color == Color.GRAY ? "gray" : Integer.toHexString(color);
    }

    /** What the screen shows, a few lines. */
    public String screen() {
        int[] steps = {R.id.ll_step1, R.id.ll_step2, R.id.ll_step3};
        int[] animations = {R.id.gif_animation1, R.id.gif_animation2, R.id.gif_animation3};
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(text(R.id.tv_title).replace("\n", "\\n"))
                .append(" | content: ").append(text(R.id.tv_content)).append('\n');
        out.append("step:");
        for (int i = 0; i < 3; i++) {
            if (shown(steps[i])) {
                out.append(" ll_step").append(i + 1);
            }
            if (shown(animations[i])) {
                out.append(" gif_animation").append(i + 1).append(" (").append(image(animations[i])).append(')');
            }
        }
        out.append(" | image ").append(image(R.id.iv_step)).append(shown(R.id.ll_step) ? "" : " (hidden)")
                .append(" | step texts ").append(color(R.id.tv_step1)).append('/')
                .append(color(R.id.tv_step2)).append('/').append(color(R.id.tv_step3)).append('\n');
        out.append("banner: ").append(shown(R.id.ll_diff)
                ? text(R.id.tv_difftitle) + " / " + text(R.id.tv_diffcontent).replace("\n", "\\n") : "-")
                .append(" | error banner: ").append(shown(R.id.ll_error) ? "shown" : "-").append('\n');
        out.append("screen: ").append(shown(R.id.main) ? "main" : "-")
                .append(shown(R.id.play_surface) ? " play_surface" : "")
                .append(" | receive: ").append(text(R.id.receive))
                .append(" | version: ").append(shown(R.id.tv_version) ? text(R.id.tv_version) : "-").append('\n');
        out.append("frames decoded ").append(TvDecoders.decoded).append(", rendered ").append(TvDecoders.rendered)
                .append(" | audio bytes played ").append(TvDecoders.audioBytes).append('\n');
        out.append("toast: ").append(ShadowToast.getTextOfLatestToast() == null ? "-" : ShadowToast.getTextOfLatestToast())
                .append(" | USB permission dialog: ").append(TvUsbManager.isPermissionPending() ? "open" : "-")
                .append(" | brand ").append(Build.BRAND).append('\n');
        out.append("dongle got: ").append(dongle.takeReceived());
        return out.toString();
    }
}
