/*
 * Covers turning a picture into a new work through SelectImageActivity, fed by a chooser, and
 * ImportActivity, fed by an ACTION_SEND share. picture() writes a gradient PNG to the cache
 * directory and returns its file Uri. After save and a choice of free import or coins,
 * openedWork() polls for the editor intent and checks the stored work's size, picture width and
 * colour count. The tests also cover keeping the stitch choice across recreation, a shared Uri
 * that cannot be read, and a denied storage permission.
 */
package com.elvalia.crossstitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.UserStats;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Importing a picture as a new work, on both import screens. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** A picture with many colours: a gradient over its width and height. */
    private static Uri picture(String name, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Red grows with x and green with y, while blue stays at 120. Integer division
                // keeps each channel in 0..254; for example, x = 200 of 400 gives red 127.
                bitmap.setPixel(x, y, Color.rgb(255 * x / width, 255 * y / height, 120));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileUtils.saveBitmapToFile(bitmap, file);
        return Uri.fromFile(file);
    }

    /** The work the import opened in the editor, checked for size and colours. */
    private static Design openedWork(Activity screen, int width, int height, int maxColors) throws Exception {
        Intent editor = null;
        // Polls up to 40 times, with Starts.idle(100) before each look, for the editor's start
        // intent. If none arrives, editor stays null and the next line throws
        // NullPointerException.
        for (int i = 0; i < 40 && editor == null; i++) {
            Starts.idle(100);
            editor = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(CrossStitchActivity.class.getName(), editor.getComponent().getClassName());
        // The editor must get import=true and the new work's id.
        assertTrue(editor.getBooleanExtra("import", false));
        Design work = new WorkRepository().getWork(editor.getLongExtra("id", 0));
        assertEquals(width, work.getWidth());
        assertEquals(height, work.getHeight());
        // Only the saved picture's width is compared. Each pixel then goes into a set of distinct
        // colours, which must stay within maxColors and equal the count stored on the work.
        Bitmap pixels = BitmapFactory.decodeFile(work.getPixelsBitmap());
        assertEquals(width, pixels.getWidth());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                colours.add(pixels.getPixel(x, y));
            }
        }
        assertTrue(colours.size() <= maxColors);
        assertEquals(colours.size(), work.getColors());
        return work;
    }

    @Test
    public void selectImageTurnsPicturesIntoWorksForCoinsOrAFreeImport() throws Exception {
        Starts.splash();
        // Storage permissions are granted before the screen is built, and the first started
        // activity must then be the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SelectImageActivity screen = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture("a.png", 400, 300)));
        Starts.idle(1500);
        // A 400 x 300 picture becomes 80 x 60 stitches, keeping its 4:3 shape.
        assertEquals("80 x 60", ((android.widget.TextView) screen.findViewById(R.id.text_stitches)).getText().toString());
        screen.findViewById(R.id.save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.free_import).performClick(); // a new user's free import
        openedWork(screen, 80, 60, 8);
        // The free import is used up, so the count drops to zero.
        assertEquals(0, UserStats.getImportNum());

        // The second import is paid through price, 1000 - 500 = 500 coins. Its 200 x 500 picture
        // becomes 32 x 80, keeping the 2:5 shape.
        SelectImageActivity second = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture("b.png", 200, 500)));
        Starts.idle(1500);
        second.findViewById(R.id.save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.price).performClick();
        openedWork(second, 32, 80, 8);
        assertEquals(500, UserStats.getCoins());
    }

    @Test
    public void importActivityTakesASharedPictureAndRejectsAnUnreadableOne() throws Exception {
        Starts.splash();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture("c.png", 300, 300));
        ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, share).setup();
        Starts.idle(1500);
        SeekBar stitches = controller.get().findViewById(R.id.seek_bar_stitches);
        // The listener methods are called by hand around setProgress, start to stop, so the change
        // is handled like a user drag.
        controller.get().onStartTrackingTouch(stitches);
        stitches.setProgress(0); // the fewest stitches
        controller.get().onProgressChanged(stitches, 0, true);
        controller.get().onStopTrackingTouch(stitches);
        Starts.idle(1500);
        // Progress 0 turns the 300 x 300 picture into 60 x 60.
        assertEquals("60 x 60", ((TextView) controller.get().findViewById(R.id.text_stitches)).getText().toString());
        controller.recreate(); // turned: the choice stays, the picture is not imported again
        Starts.idle(1500);
        ImportActivity screen = controller.get();
        assertEquals("60 x 60", ((TextView) screen.findViewById(R.id.text_stitches)).getText().toString());
        screen.findViewById(R.id.save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.free_import).performClick();
        openedWork(screen, 60, 60, 8);

        int works = new WorkRepository().listMyWorks().size();
        // A content Uri that no provider answers must show import_failed and add no work to My
        // works.
        Intent broken = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/missing.png"));
        Robolectric.buildActivity(ImportActivity.class, broken).setup();
        Starts.idle(500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(works, new WorkRepository().listMyWorks().size());
    }

    @Test
    public void importActivitySendsADeniedPermissionToTheAppSettings() throws Exception {
        Starts.splash();
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // The permission result is delivered by hand with request code 261 and a denied read
        // permission. The resulting dialog's settings button must open this app's details page in
        // the system settings.
        screen.onRequestPermissionsResult(261, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
