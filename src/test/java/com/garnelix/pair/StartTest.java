/*
 * Checks the first screen after launch: the step one title and image, all three step labels white,
 * only the first animation visible and the app version shown, then that the first animation
 * changes frames.
 */
package com.garnelix.pair;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends TvCase {

    @Test
    public void opensOnStepOneWithAnimationAAndVersion() {
        start("Android");
        assertEquals("请将OnePres插在电视上", title());
        assertEquals("step1", tv.image(R.id.iv_step));
        for (int id : new int[]{R.id.tv_step1, R.id.tv_step2, R.id.tv_step3}) {
            assertEquals(Color.WHITE, ((TextView) tv.activity.findViewById(id)).getCurrentTextColor());
        }
        assertTrue(tv.shown(R.id.ll_step1) && tv.shown(R.id.gif_animation1));
        assertFalse(tv.shown(R.id.gif_animation2) || tv.shown(R.id.gif_animation3));
        assertEquals("0.5.1.7", tv.text(R.id.tv_version));

        Set<String> frames = new HashSet<>();
        // Each frame the step one animation shows is collected until two different ones have
        // appeared, which shows it moves from a1 to a2.
        waitFor("animation A moves", () -> frames.add(tv.image(R.id.gif_animation1)) && frames.size() == 2);
        assertTrue(frames.contains("a1") && frames.contains("a2"));
    }
}
