/*
 * Test helpers that run the real start sequence. splash builds SplashActivity and polls the main
 * looper until it asks for a screen, main builds MainActivity from that intent, and idle and
 * settle advance looper time. Each call of main runs a new splash start first.
 */
package com.elvalia.crossstitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.SplashActivity;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Test helper: the app's start as the launcher runs it. */
public final class Starts {

    /** Starts SplashActivity and waits for the intent it opens the next screen with. */
    public static Intent splash() throws InterruptedException {
        return splash(null);
    }

    /** As splash(), for a start through the given intent (a link, say). */
    public static Intent splash(Intent start) throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        // 400 rounds of 25 ms sleep, about 10 seconds of real time, give the splash's worker
        // thread time between looper runs.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            // Each read removes the intent, so the first one seen is returned.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("SplashActivity opened no screen");
    }

    /** The main screen after a first start, with its start-up messages handled. */
    public static MainActivity main() throws InterruptedException {
        // The intent from splash carries anything the splash passed on to the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, splash()).setup().get();
        // idle(1000) runs 10 rounds: 200 ms of real time and 1 second of looper time.
        idle(1000);
        return main;
    }

    /** Lets view animations driven by drawing (a drawer sliding) run to their end. */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet measured still
        // gets a 1x1 frame.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // 30 steps of 50 ms advance the looper 1.5 seconds, drawing after each step so animations
        // moved on by draw calls see new frames.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(frame));
        }
    }

    /** Runs the main looper's messages for the given time, letting worker threads go on meanwhile. */
    public static void idle(long millis) throws InterruptedException {
        // Rounds up to whole 100 ms steps: idle(150) runs two rounds and advances 200 ms, and
        // idle(0) does nothing. Each round sleeps 20 ms of real time so worker threads can post
        // results before the looper runs.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
