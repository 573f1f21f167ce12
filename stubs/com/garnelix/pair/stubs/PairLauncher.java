package com.garnelix.pair.stubs;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start command's launcher, a stand-in for the TV: it runs Pair under Robolectric, its host,
 * with the OnePres dongle stand-in, and reads one command a line from standard input, printing
 * what the screen shows after each. -Dtv.brand sets the TV's Build.BRAND.
 */
public class PairLauncher {
    static final String USAGE = "usage: plug | allow | deny | pair NAME [V1 [V2]] | unpair | version TEXT | error"
            + " | share | stop | video FILE [LOST] | audio FILE | unplug | wait SECONDS | shot FILE | back";
    static final long SETTLE_MILLIS = 2000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private static final String END = "\u0000end";

        @Test
        public void run() throws Exception {
            Tv tv = new Tv().start(System.getProperty("tv.brand", "Android"));
            Thread input = new Thread(this::readInput, "stdin");
            input.setDaemon(true);
            input.start();
            System.out.println(USAGE);
            System.out.println(tv.screen());
            while (true) {
                String line = lines.poll();
                if (line == null) {
                    tv.run(20);
                } else if (END.equals(line)) {
                    return;
                } else if (!line.trim().isEmpty()) {
                    System.out.println("> " + line);
                    try {
                        if (!execute(tv, line.trim().split("\\s+", 2))) {
                            System.out.println(USAGE);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println(USAGE);
                    } catch (IOException e) {
                        System.out.println("cannot read " + e.getMessage());
                    }
                    System.out.println(tv.screen());
                }
            }
        }

        private void readInput() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            lines.add(END);
        }

        /** Carries out one command; false when it is unknown or lacks an argument. */
        private boolean execute(Tv tv, String[] words) throws IOException {
            String argument = words.length > 1 ? words[1] : null;
            long settle = SETTLE_MILLIS;
            switch (words[0]) {
                case "plug":
                    tv.plug();
                    break;
                case "allow":
                case "deny":
                    if (!TvUsbManager.answerPermission(words[0].equals("allow"))) {
                        System.out.println("no USB permission request is open");
                    }
                    break;
                case "pair":
                    if (argument == null) {
                        return false;
                    }
                    String[] pair = argument.split("\\s+");
                    tv.dongle.pair(pair[0], pair.length > 1 ? Integer.parseInt(pair[1]) : 0,
                            pair.length > 2 ? Integer.parseInt(pair[2]) : 0);
                    break;
                case "unpair":
                    tv.dongle.unpair();
                    break;
                case "version":
                    if (argument == null) {
                        return false;
                    }
                    tv.dongle.setVersion(argument);
                    break;
                case "error":
                    tv.dongle.sendError();
                    break;
                case "share":
                    tv.dongle.sendShareStart();
                    break;
                case "stop":
                    tv.dongle.sendShareStop();
                    break;
                case "video":
                    if (argument == null) {
                        return false;
                    }
                    String[] video = argument.split("\\s+");
                    tv.dongle.sendVideo(Files.readAllBytes(Paths.get(video[0])),
                            video.length > 1 ? Integer.parseInt(video[1]) : 0);
                    break;
                case "audio":
                    if (argument == null) {
                        return false;
                    }
                    tv.dongle.sendAudio(Files.readAllBytes(Paths.get(argument)));
                    break;
                case "unplug":
                    tv.unplug();
                    break;
                case "wait":
                    if (argument == null) {
                        return false;
                    }
                    settle = (long) (Double.parseDouble(argument) * 1000);
                    break;
                case "shot":
                    if (argument == null) {
                        return false;
                    }
                    shot(tv, argument);
                    break;
                case "back":
                    tv.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    tv.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                default:
                    return false;
            }
            tv.run(settle);
            return true;
        }

        private static void shot(Tv tv, String file) throws IOException {
            View decor = tv.activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        }
    }
}
