/*
 * Tests the pairing steps. Once the dongle answers a status request as paired, the app shows step
 * three and queries the version once per pairing. It shows an error banner on an error report, and
 * a version banner chosen from the sender's V1 value or from the app version. It also sends speed
 * reports and writes a log file. Each test starts the app with the plain brand, pairs through
 * TvCase, then drives the dongle and waits on the UI.
 */
package com.garnelix.pair;

import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PairingTest extends TvCase {
    /**
     * These are the banner titles the tests compare against: the first for V1 mismatches, the
     * second for app versions.
     */
    static final String FIRMWARE_TITLE = "两只OnePres的软件版本不同";
    static final String APP_TITLE = "电视端应用软件版本需要更新";

    @Test
    public void pairedReplyShowsStepThreeAndQueriesVersionOnce() {
        start("Android");
        pair("Office", 0);
        assertEquals("已连接成功", tv.text(R.id.tv_content));
        assertEquals("step3", tv.image(R.id.iv_step));
        assertTrue(tv.shown(R.id.ll_step3) && tv.shown(R.id.gif_animation3) && tv.shown(R.id.ll_step));
        assertEquals(Color.GRAY, ((TextView) tv.activity.findViewById(R.id.tv_step2)).getCurrentTextColor());
        // PCName is filled from the reply's name bytes and can lag behind step three, so the test
        // waits for it instead of asserting it.
        waitFor("sender name", () -> "Office".equals(tv.activity.PCName));
        // Three more seconds after pairing must not bring a second version query.
        tv.run(3000);
        assertTrue(tv.dongle.takeReceived().contains("version queries 1,"));
    }

    @Test
    public void errorReportShowsBannerAndNotPairedReplyReturnsToStepTwo() {
        start("Android");
        pair("Office", 0);
        tv.dongle.sendError();
        waitFor("error banner", () -> tv.shown(R.id.ll_error));

        tv.dongle.unpair();
        waitFor("step 2", () -> STEP2_TITLE.equals(title()));
        assertFalse(tv.shown(R.id.ll_error));
        assertEquals("step2", tv.image(R.id.iv_step));
        assertTrue(tv.shown(R.id.gif_animation2) && !tv.shown(R.id.gif_animation3));

        // V1 and V2 are both zero, as in the first pairing, so no V1 banner text is involved.
        tv.dongle.pair("Office", 0, 0);
        waitFor("step 3 again", () -> STEP3_TITLE.equals(title()));
        tv.run(1500);
        // takeReceived wasn't called since connecting, so the count covers both pairings: one
        // query each, two in total.
        assertTrue(tv.dongle.takeReceived().contains("version queries 2,"));
    }

    @Test
    public void firmwareBannerTextFollowsV1() {
        // Each V1 value gives its own body text under the same title; the negative value maps to
        // the third text.
        int[] v1 = {1, 2, -3};
        String[] texts = {"请将另一只OnePres连接电脑更新软件，获得\n更佳性能", "请更新当前OnePres的软件版本，获得更佳性能",
                "请更新OnePres的软件版本"};
        for (int i = 0; i < v1.length; i++) {
            // end() tears down the previous run so that each value starts from a fresh app. On the
            // first pass tv is still null, so the call does nothing.
            end();
            start("Android");
            pair("Office", v1[i]);
            waitFor("banner", () -> tv.shown(R.id.ll_diff));
            assertEquals(FIRMWARE_TITLE, tv.text(R.id.tv_difftitle));
            assertEquals(texts[i], tv.text(R.id.tv_diffcontent));
        }
    }

    @Test
    public void appVersionIsComparedBeforeTheDash() {
        start("Android");
        // The version text is set before pairing so that the first query gets an answer. Its part
        // before the dash equals the version on screen, so no banner shows.
        tv.dongle.setVersion("0.5.1.7-r2");
        pair("Office", 0);
        tv.run(1500);
        assertTrue(tv.dongle.takeReceived().contains("version queries 1,"));
        assertFalse(tv.shown(R.id.ll_diff));

        // The part before the dash now differs, so pairing again brings the app-version banner.
        tv.dongle.setVersion("0.5.2.0-r1");
        tv.dongle.unpair();
        waitFor("step 2", () -> STEP2_TITLE.equals(title()));
        tv.dongle.pair("Office", 0, 0);
        waitFor("banner", () -> tv.shown(R.id.ll_diff));
        assertEquals(APP_TITLE, tv.text(R.id.tv_difftitle));
        assertEquals("请卸载当前应用并重新安装", tv.text(R.id.tv_diffcontent));
    }

    @Test
    public void onlyTheFirstBannerShowsAndHidesAfterFiveSeconds() {
        start("Android");
        tv.dongle.setVersion("0.5.2.0-r1");
        pair("Office", 0);
        waitFor("banner", () -> tv.shown(R.id.ll_diff));
        // This uses wall-clock timing: the banner must still show after four seconds and be gone
        // within 6.5 seconds of appearing.
        long shown = System.nanoTime();
        tv.run(4000);
        assertTrue(tv.shown(R.id.ll_diff));
        waitFor("banner hides", () -> !tv.shown(R.id.ll_diff));
        assertTrue((System.nanoTime() - shown) / 1000000 < 6500);

        tv.dongle.unpair();
        waitFor("step 2", () -> STEP2_TITLE.equals(title()));
        // V1 of 1 brings a firmware banner on its own, yet none appears here after the first
        // banner.
        tv.dongle.pair("Office", 1, 0);
        waitFor("step 3 again", () -> STEP3_TITLE.equals(title()));
        tv.run(2000);
        assertFalse(tv.shown(R.id.ll_diff));
    }

    @Test
    public void senderNameLengthIsByteEightLessFour() {
        start("Android");
        pair("Office", 0);
        share();
        tv.run(1500);
        // Byte 8 is 7, and three name bytes follow the four action bytes, so the name length is 7
        // - 4 = 3, which gives Lab.
        tv.dongle.send(command(0x77, 7, 1, 1, 0, 0, 'L', 'a', 'b'));
        waitFor("name read", () -> "Lab".equals(tv.activity.PCName));
        // Length 3 gives a name length of 3 - 4 = -1. The error that follows still shows its
        // banner and PCName stays Lab, so the read loop went on and the name was left alone.
        tv.dongle.send(command(0x77, 3, 1, 1, 0, 0, 'X'));
        tv.dongle.sendError();
        waitFor("error banner", () -> tv.shown(R.id.ll_error));
        assertEquals("Lab", tv.activity.PCName);
    }

    @Test
    public void readLoopReportsSpeedOnceAfterFiveSamples() {
        start("Android");
        connect();
        StringBuilder received = new StringBuilder();
        // takeReceived resets the counts, so each poll is appended to keep the running total.
        waitFor("speed report", () -> received.append(tv.dongle.takeReceived()).indexOf("speed reports 1") >= 0);
        tv.run(3000);
        // No further speed reports arrive in the next three seconds.
        assertTrue(tv.dongle.takeReceived().endsWith("speed reports 0"));
    }

    @Test
    public void pairingIsLoggedToTheFile() throws Exception {
        start("Android");
        pair("Office", 0);
        // The expected line is a date and time stamp followed by fixed fields, each separated by
        // four spaces.
        File log = new File(Environment.getExternalStorageDirectory(), "PairTestLog.txt");
        assertTrue(Files.readAllLines(log.toPath()).stream().anyMatch(line ->
                line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d    e    testtttt    pair已连接")));
    }
}
