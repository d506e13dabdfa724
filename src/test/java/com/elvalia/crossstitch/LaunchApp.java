/*
 * Drives a full cold start under Robolectric on a 360x640dp xhdpi screen: it builds
 * SplashActivity, polls until the splash asks for the next screen, builds MainActivity from that
 * intent and lets its start-up work run. dump prints each visible view tree with ids, sizes and
 * texts, and the main window is then drawn into a PNG with native graphics.
 */
package com.elvalia.crossstitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's start: SplashActivity as Android would start it (Application onCreate first), then the
 * MainActivity it opens; prints each screen's view tree (and a dialog open over the main screen) and
 * saves a PNG of the main screen.
 * Not picked up by surefire (no *Test name): run through {@link AppMain}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
  @Test
  public void launch() throws Exception {
    // setup takes the activity through create, start, resume and becoming visible, so the splash's
    // onCreate work is already under way.
    Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    System.out.println("== " + splash.getClass().getSimpleName());
    dump(splash.getWindow().getDecorView(), "");
    Intent next = null;
    // Up to 300 rounds of 50 ms, about 15 seconds of real time, before giving up.
    for (int i = 0; i < 300 && next == null; i++) { // the splash seeds on a worker thread
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      // getNextStartedActivity removes the intent from the shadow's queue, so it is read once and
      // kept in next.
      next = shadowOf(splash).getNextStartedActivity();
    }
    if (next == null) throw new AssertionError("SplashActivity did not open the main screen");
    // Building MainActivity from the captured intent passes on whatever extras the splash put in
    // it.
    Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    // Twenty rounds give worker threads 2 seconds of real time and posted messages 4 seconds of
    // looper time.
    for (int i = 0; i < 20; i++) { // let start-up messages and worker threads run
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
    System.out.println("== " + main.getClass().getSimpleName());
    View root = main.getWindow().getDecorView();
    dump(root, "");
    // The latest dialog may already be dismissed, hence the isShowing check.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== dialog over " + main.getClass().getSimpleName());
      dump(dialog.getWindow().getDecorView(), "");
    }
    // The screen is 360x640dp, which at xhdpi's 2 pixels per dp is 720x1280 pixels, the size this
    // bitmap takes from the decor view.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The screenshot system property overrides the output path; mkdirs creates any missing parent
    // folders.
    File png = new File(System.getProperty("screenshot", "target/screenshots/main.png")).getAbsoluteFile();
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png);
  }

  private static void dump(View v, String indent) {
    // Invisible and gone views are skipped together with all their children.
    if (v.getVisibility() != View.VISIBLE) return;
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    // Views with an id print it as a name after a # sign.
    String id = v.getId() != View.NO_ID && v.getId() != -1 ? " #" + safeName(v) : "";
    System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + text);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
    }
  }

  /**
   * Ids assigned at runtime have no resource entry, so the lookup throws and the plain number is
   * printed instead.
   */
  private static String safeName(View v) {
    try {
      return v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return String.valueOf(v.getId());
    }
  }
}
