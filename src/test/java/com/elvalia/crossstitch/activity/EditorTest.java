/*
 * Exercises the stitching editor and the tips screen that leads into it, and holds the helpers
 * that EditorHelpersTest imports. smallWork() saves a 2 x 2 picture and links a new Design to the
 * free group, and open() starts the editor on a work id. tap() turns a board cell into a touch at
 * that cell's centre by reading the view's private layout fields. click() calls the activity's
 * click handler directly, and pickColor() clicks a palette row. Tests must zoom in before tapping,
 * and every helper waits after acting so the next step sees its result.
 */
package com.elvalia.crossstitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.GalleryRepository;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.ColorSelectorView;
import com.elvalia.crossstitch.view.CrossStitchView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * The tests treat palette symbol 0 as red and symbol 1 as white.
     */
    static final int RED = 0xFFD32F2F, WHITE = 0xFFFFFFFF;

    /** A new 2 x 2 work in the free group: red, white / red, red. */
    public static Design smallWork() {
        // setPixel takes x then y, so row 0 is red, white and row 1 is red, red. Cell (row 0, col
        // 1) is therefore the only white one, which the mistake tests rely on.
        Bitmap pixels = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        pixels.setPixel(0, 0, RED);
        pixels.setPixel(1, 0, WHITE);
        pixels.setPixel(0, 1, RED);
        pixels.setPixel(1, 1, RED);
        // Every call writes the same small.png under pixels_bitmap in the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pixels_bitmap/small.png");
        FileUtils.saveBitmapToFile(pixels, file);
        Design work = new Design();
        work.setPixelsBitmap(file.getAbsolutePath());
        work.setWidth(2);
        work.setHeight(2);
        work.setColors(32);
        work.setEnable(1);
        // The finish test looks this uniqueId, 424242, up in the gallery.
        work.setUniqueId(424242L);
        work.setFileBaseData("share_link");
        // linkWorkToGroup returns the new row's id, and the work is read back so callers get the
        // stored row.
        long id = new WorkRepository().linkWorkToGroup(work, new GroupRepository().getFreeGroup().getId());
        return new WorkRepository().getWork(id);
    }

    public static ActivityController<CrossStitchActivity> open(long id) throws Exception {
        // The work id travels in the "id" extra. setup() takes the activity through its start
        // lifecycle, and the 1500 wait lets the work load before the controller is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrossStitchActivity.class).putExtra("id", id);
        ActivityController<CrossStitchActivity> c = Robolectric.buildActivity(CrossStitchActivity.class, intent).setup();
        Starts.idle(1500);
        return c;
    }

    static int field(Object o, String name) throws Exception {
        // The field is looked up on CrossStitchView, so o must be one. A renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        Field f = CrossStitchView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static <T> T field(Object o, String name, Class<T> type) throws Exception {
        // Same reflective read for a field of any type, cast to the given class.
        Field f = CrossStitchView.class.getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(o));
    }

    /** A finger down and up on a cell of the zoomed-in board. */
    static void tap(CrossStitchView board, int row, int col) throws Exception {
        int cell = field(board, "cellSize");
        // The centre is the offset plus whole cells plus half a cell. With cellSize 40 and offsetX
        // 10, column 1 lands at x = 10 + 40 + 20 = 70.
        float x = field(board, "offsetX") + col * cell + cell / 2f;
        float y = field(board, "offsetY") + row * cell + cell / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share down time t, and the up's event time is 300 later, so the pair reads
        // as one 300 ms press at a single point.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        Starts.idle(400); // past the double-tap window
    }

    static void click(CrossStitchActivity editor, int id) throws Exception {
        // The button goes straight to the activity's myClickHandler rather than through the view's
        // own listener.
        editor.myClickHandler(editor.findViewById(id));
        Starts.idle(600);
    }

    static void pickColor(CrossStitchActivity editor, int symbol) throws Exception {
        RecyclerView palette = editor.findViewById(R.id.quantized_color_recycler_view);
        // symbol is a child index of the palette, so only rows currently bound as children can be
        // picked this way.
        palette.getChildAt(symbol).performClick();
        Starts.idle(100);
    }

    @Test
    public void opensAWorkWithItsPalette() throws Exception {
        Starts.splash();
        // After splash, the first work of the free group has a two-colour palette and 24 x 24 =
        // 576 unstitched cells.
        Design heart = new WorkRepository().listWorksOfGroup(new GroupRepository().getFreeGroup().getId()).get(0);
        CrossStitchActivity editor = open(heart.getId()).get();
        RecyclerView palette = editor.findViewById(R.id.quantized_color_recycler_view);
        assertEquals(2, palette.getAdapter().getItemCount());
        CrossStitchView board = editor.findViewById(R.id.cross_stitch);
        assertEquals(24 * 24, board.getRemainNum());

        // Measuring at 300 x 900 makes the board far taller than it is wide. The private marginX
        // must then be zero.
        board.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)); // resized: the overview still fits
        Field margin = CrossStitchView.class.getDeclaredField("marginX");
        margin.setAccessible(true);
        assertEquals(0f, margin.getFloat(board), 0.01f);
    }

    @Test
    public void aPaletteLongerThanTheScreenSelectsAndFinishesRowsScrolledAway() throws Exception {
        Starts.splash();
        Bitmap pixels = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 32; i++) {
            // Each of the 32 pixels gets its own opaque colour, i * 0x070503, so the palette needs
            // 32 rows.
            pixels.setPixel(i % 8, i / 8, 0xFF000000 | (i * 0x070503));
        }
        // The small work's picture file is overwritten with the 8 x 4 image, and its size is
        // updated on the same row.
        Design work = smallWork();
        FileUtils.saveBitmapToFile(pixels, new File(work.getPixelsBitmap()));
        work.setWidth(8);
        work.setHeight(4);
        new WorkRepository().updateWork(work);
        CrossStitchActivity editor = open(work.getId()).get();
        CrossStitchView board = editor.findViewById(R.id.cross_stitch);
        click(editor, R.id.activity_main_button_zoom_in);
        RecyclerView palette = editor.findViewById(R.id.quantized_color_recycler_view);
        assertEquals(32, palette.getAdapter().getItemCount());

        // Thread 31 is selected, then the list is scrolled back so its row is recycled away.
        // Thread 0 is then selected while row 31 is off screen.
        palette.scrollToPosition(31);
        Starts.idle(200);
        palette.findViewHolderForAdapterPosition(31).itemView.performClick();
        palette.scrollToPosition(0);
        Starts.idle(200);
        assertNull(palette.findViewHolderForAdapterPosition(31)); // scrolled away
        palette.findViewHolderForAdapterPosition(0).itemView.performClick();
        palette.scrollToPosition(31);
        Starts.idle(200);

        // Cells whose symbol is 0 belong to thread 0, and tapping them all finishes that thread.
        char[][] symbols = (char[][]) field(board, "symbolGrid", Object.class);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                if (symbols[row][col] == 0) tap(board, row, col); // its one cell: the thread is done
            }
        }
        assertTrue(editor.isColorDone(0));
        // finished is a private flag of ColorSelectorView. Reading it catches a recycled row view
        // that shows another thread's state.
        Field finished = ColorSelectorView.class.getDeclaredField("finished");
        finished.setAccessible(true);
        assertFalse(finished.getBoolean(palette.getChildAt(0))); // the first row in view is another thread
        palette.scrollToPosition(0);
        Starts.idle(200);
        assertTrue(finished.getBoolean(palette.findViewHolderForAdapterPosition(0).itemView));
    }

    @Test
    public void stitchingRulesMistakesUndoRedoUnpickAndFinish() throws Exception {
        Starts.splash();
        Design work = smallWork();
        CrossStitchActivity editor = open(work.getId()).get();
        CrossStitchView board = editor.findViewById(R.id.cross_stitch);
        click(editor, R.id.activity_main_button_zoom_in);
        pickColor(editor, 0); // red

        // Stitching cell (0,0) in red leaves three of the four cells remaining.
        tap(board, 0, 0);
        assertEquals(3, board.getRemainNum());
        tap(board, 0, 1); // white cell stitched red: a mistake
        assertEquals(1, board.getErrorNum());
        // The mistake is not counted as stitched, so three still remain. Undo removes it and redo
        // puts it back.
        assertEquals(3, board.getRemainNum());
        click(editor, R.id.btnUndo);
        assertEquals(0, board.getErrorNum());
        click(editor, R.id.btnRedo);
        assertEquals(1, board.getErrorNum());

        editor.findViewById(R.id.activity_main_button_unpick).performClick(); // unpick mode
        tap(board, 0, 1);
        assertEquals(0, board.getErrorNum());

        // Once unpicked, (0,1) takes white correctly. Red on (1,0) and (1,1) then completes all
        // four cells.
        pickColor(editor, 1); // white
        tap(board, 0, 1);
        pickColor(editor, 0);
        tap(board, 1, 0);
        tap(board, 1, 1);
        assertEquals(0, board.getRemainNum());
        assertTrue(editor.isColorDone(0) && editor.isColorDone(1)); // each thread's badge
        Starts.idle(1500);

        Design done = new WorkRepository().getWork(work.getId());
        assertEquals(1, done.getFinished()); // finished
        // Finishing pays 100 coins, 1000 + 100 = 1100, and adds the work to the gallery under
        // uniqueId 424242.
        assertEquals(1100, UserStats.getCoins());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_get_coins)); // ShareFinishDialog
        assertNotNull(new GalleryRepository().getGallery(424242L));
    }

    @Test
    public void saveWritesTheWorkAndReopeningRestoresIt() throws Exception {
        Starts.splash();
        Design work = smallWork();
        ActivityController<CrossStitchActivity> first = open(work.getId());
        CrossStitchActivity editor = first.get();
        click(editor, R.id.activity_main_button_zoom_in);
        pickColor(editor, 0);
        tap((CrossStitchView) editor.findViewById(R.id.cross_stitch), 0, 0);
        click(editor, R.id.buttonSave);
        Starts.idle(1000);

        Design saved = new WorkRepository().getWork(work.getId());
        assertNotNull(saved.getCrossStitchId()); // its CrossStitch2 row
        assertTrue(saved.getTime() > 0); // now listed in My works
        assertTrue(new File(saved.getFillBitmap()).exists()); // the preview picture
        // The first editor goes through pause, stop and destroy before reopening, so the second
        // one can only get the stitch from what was saved. One of four cells was stitched, leaving
        // three.
        first.pause().stop().destroy();

        CrossStitchActivity again = open(work.getId()).get();
        assertEquals(3, ((CrossStitchView) again.findViewById(R.id.cross_stitch)).getRemainNum());
    }

    @Test
    public void aNewCopyIsAddedToTheGroupOnSave() throws Exception {
        Starts.splash();
        Design work = smallWork();
        long group = new GroupRepository().getFreeGroup().getId();
        int before = new WorkRepository().listWorksOfGroup(group).size();
        // The "new" and "g_id" extras make the editor work on a copy. Saving adds one work to the
        // group and leaves the original's crossStitchId null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrossStitchActivity.class)
                .putExtra("id", work.getId()).putExtra("new", true).putExtra("g_id", group);
        CrossStitchActivity editor = Robolectric.buildActivity(CrossStitchActivity.class, intent).setup().get();
        Starts.idle(1500);
        assertFalse(editor.findViewById(R.id.activity_main_button_unpick).isEnabled()); // nothing to unpick yet
        click(editor, R.id.activity_main_button_zoom_in);
        pickColor(editor, 0);
        tap((CrossStitchView) editor.findViewById(R.id.cross_stitch), 0, 0);
        click(editor, R.id.buttonSave);
        Starts.idle(1000);

        assertEquals(before + 1, new WorkRepository().listWorksOfGroup(group).size());
        assertEquals(null, new WorkRepository().getWork(work.getId()).getCrossStitchId()); // the original is untouched
    }

    @Test
    public void tipsPagesLeadIntoTheEditorOnFirstUse() throws Exception {
        Starts.splash();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipsActivity.class)
                .putExtra("first", true).putExtra("id", 7L);
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
        androidx.viewpager.widget.ViewPager pager = tips.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(tips.findViewById(R.id.point1).isSelected());
        tips.findViewById(R.id.next).performClick();
        Starts.idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tips.findViewById(R.id.point2).isSelected());
        tips.findViewById(R.id.skip).performClick();
        Intent editor = shadowOf(tips).getNextStartedActivity();
        assertEquals(CrossStitchActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(7L, editor.getLongExtra("id", 0));

        TipsActivity help = Robolectric.buildActivity(TipsActivity.class).setup().get(); // from the editor's tips button
        assertEquals(View.INVISIBLE, help.findViewById(R.id.next).getVisibility());
    }
}
