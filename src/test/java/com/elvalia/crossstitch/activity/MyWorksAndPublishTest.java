/*
 * Covers the My Works list in the gallery tab and the publish screen: opening, sharing and
 * deleting a stitched work, the column count per screen size, receiver registration across
 * recreation, and the replay and share rewards of PublishActivity. finishedWork() uses
 * EditorTest's helpers to stitch every cell of a 2 x 2 work and returns it reloaded from
 * WorkRepository, so each test starts from a saved, completed work. myWorks() switches
 * MainActivity to the gallery tab and returns its list. Each test calls Starts.splash() before
 * making any work.
 */
package com.elvalia.crossstitch.activity;

import static com.elvalia.crossstitch.activity.EditorTest.click;
import static com.elvalia.crossstitch.activity.EditorTest.open;
import static com.elvalia.crossstitch.activity.EditorTest.pickColor;
import static com.elvalia.crossstitch.activity.EditorTest.smallWork;
import static com.elvalia.crossstitch.activity.EditorTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.GalleryRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.CrossStitchView;
import com.elvalia.crossstitch.view.PublishAnimatorView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyWorksAndPublishTest {

    /** The 2 x 2 work stitched to the end in the editor. */
    static Design finishedWork() throws Exception {
        Design work = smallWork();
        CrossStitchActivity editor = open(work.getId()).get();
        CrossStitchView board = editor.findViewById(R.id.cross_stitch);
        click(editor, R.id.activity_main_button_zoom_in);
        // Three cells get the first palette color and the last cell the second, so all four cells
        // of the 2 x 2 grid end up stitched.
        pickColor(editor, 0);
        tap(board, 0, 0);
        tap(board, 1, 0);
        tap(board, 1, 1);
        pickColor(editor, 1);
        tap(board, 0, 1);
        Starts.idle(1500);
        // The work is reloaded so the caller sees what the editor saved, such as the bitmap paths,
        // rather than the object smallWork() returned.
        return new WorkRepository().getWork(work.getId());
    }

    /**
     * Opens the gallery tab through its drawer entry and returns the RecyclerView inside the
     * fragment tagged "gallery"; findFragmentByTag returns null if that fragment was not created.
     */
    private static RecyclerView myWorks(MainActivity main) throws Exception {
        main.findViewById(R.id.menu_gallery).performClick();
        Starts.idle(500);
        return main.getSupportFragmentManager().findFragmentByTag("gallery").getView().findViewById(R.id.recycle_view);
    }

    @Test
    public void myWorksListsStartedWorksOpensThemAndDeletesAfterConfirming() throws Exception {
        Starts.splash();
        Design work = finishedWork();
        MainActivity main = Starts.main();
        RecyclerView list = myWorks(main);
        // Only the one finished work exists, so the list has one item, and the default
        // configuration lays it out in two columns.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount()); // a phone

        // Tapping an item starts an activity carrying the work's row id under "id".
        list.getChildAt(0).performClick();
        assertEquals(work.getId().longValue(), shadowOf(main).getNextStartedActivity().getLongExtra("id", 0));

        list.getChildAt(0).findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.more_share).performClick(); // a finished work
        Intent publish = shadowOf(main).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        // For a finished work the share entry starts PublishActivity with 424242 as its "id"
        // extra, not the work's row id.
        assertEquals(424242L, publish.getLongExtra("id", 0));

        // The thumbnail path is taken before deletion so its removal from disk can be checked
        // afterwards.
        File thumbnail = new File(work.getFillBitmap());
        // Deleting goes through the item's more menu and then the confirmation dialog's positive
        // button; only after that is the work gone from the adapter, the repository and the disk.
        list.getChildAt(0).findViewById(R.id.more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Starts.idle(300);
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(new WorkRepository().getWork(work.getId()));
        assertFalse(thumbnail.exists());
    }

    @Test
    public void myWorksReceiverGoesWithItsView() throws Exception {
        Starts.splash();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        myWorks(controller.get());
        // Recreating builds a new gallery fragment; the old one must unregister its
        // update_mywork_action receiver with its view, which leaves exactly one registered.
        controller.recreate();
        Starts.idle(500);
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.elvalia.crossstitch.update_mywork_action")) receivers++;
        }
        assertEquals(1, receivers);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void myWorksUsesThreeColumnsOnATablet() throws Exception {
        Starts.splash();
        finishedWork();
        MainActivity main = Starts.main();
        assertEquals(3, ((StaggeredGridLayoutManager) myWorks(main).getLayoutManager()).getSpanCount());
    }

    @Test
    public void publishReplaysTheStitchingAndTheFirstSharePaysOnce() throws Exception {
        Starts.splash();
        Design work = finishedWork();
        // PublishActivity receives the work's unique id under "id" and its row id under "wid".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)
                .putExtra("id", work.getUniqueId()).putExtra("wid", work.getId());
        ActivityController<PublishActivity> controller = Robolectric.buildActivity(PublishActivity.class, intent).setup().windowFocusChanged(true);
        PublishActivity publish = controller.get();
        Starts.idle(1500);
        // The private orderList is read by reflection; its four entries match the four cells
        // finishedWork() stitched.
        Field order = PublishAnimatorView.class.getDeclaredField("orderList");
        order.setAccessible(true);
        assertEquals(4, ((List<?>) order.get(publish.findViewById(R.id.animator_view))).size()); // the stitching order
        PublishAnimatorView animator = publish.findViewById(R.id.animator_view);
        // Measuring at 100 and then at 101 pixels checks that a size change recomputes dstRect to
        // the new bounds.
        animator.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        animator.measure(View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY));
        Field target = PublishAnimatorView.class.getDeclaredField("dstRect");
        target.setAccessible(true);
        assertEquals(new Rect(0, 0, 101, 101), target.get(animator)); // the same buffer fills the new size

        publish.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) publish.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("#CrossStitch"));
        publish.findViewById(R.id.share_fb).performClick(); // not installed
        assertEquals(publish.getString(R.string.facebook_not_install), ShadowToast.getTextOfLatestToast());

        // The general share opens a chooser, records 200 extra coins in preferences and marks both
        // the work and the gallery entry 424242 as shared.
        publish.findViewById(R.id.share_more).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(publish).getNextStartedActivity().getAction());
        assertEquals(200, PrefsUtil.getInt(publish, "extra_coins", 0));
        assertEquals(Integer.valueOf(1), new WorkRepository().getWork(work.getId()).getShared()); // shared
        assertEquals(Integer.valueOf(1), new GalleryRepository().getGallery(424242L).getShared());

        controller.pause().resume(); // back from the sharing app
        publish.findViewById(R.id.share_more).performClick(); // a second share pays nothing more
        assertEquals(200, PrefsUtil.getInt(publish, "extra_coins", 0));
        // After 31 seconds the pending 200 extra coins are added to the expected 1100, giving
        // 1300, and the preference goes back to 0.
        Starts.idle(31000);
        assertEquals(1100 + 200, UserStats.getCoins());
        assertEquals(0, PrefsUtil.getInt(publish, "extra_coins", 0));
    }
}
