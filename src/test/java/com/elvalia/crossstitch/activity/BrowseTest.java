package com.elvalia.crossstitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.fragment.MainFragment;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.UserStats;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static RecyclerView list(androidx.fragment.app.Fragment page) {
        return page.getView().findViewById(R.id.recycle_view);
    }

    private static Group2 group(String name) {
        for (Group2 g : new GroupRepository().listCurrentGroups()) {
            if (g.getName().equals(name)) return g;
        }
        throw new AssertionError(name);
    }

    private static GroupActivity openGroup(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("id", group(name).getId());
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().windowFocusChanged(true).get();
        Starts.idle(1500); // the opening animation
        return activity;
    }

    @Test
    public void freePageOpensTheTipsFirstThenTheEditorAndOffersMore() throws Exception {
        MainActivity main = Starts.main();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        RecyclerView free = list(tabs.getFreeFragment());
        free.getChildAt(0).findViewById(R.id.mask).performClick();
        Intent tips = shadowOf(main).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        assertTrue(tips.getBooleanExtra("first", false));
        free.getChildAt(0).findViewById(R.id.mask).performClick();
        assertEquals(CrossStitchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a started work gets the "more" popup: a new copy of it in its group
        Design work = new WorkRepository().getWork(tips.getLongExtra("id", 0));
        work.setThumbnail(work.getName());
        new WorkRepository().updateWork(work);
        main.sendBroadcast(new Intent("com.elvalia.crossstitch.group_update_action"));
        Starts.idle(300);
        free.getChildAt(0).findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.more_new).performClick();
        Intent copy = shadowOf(main).getNextStartedActivity();
        assertTrue(copy.getBooleanExtra("new", false));
        assertEquals(new GroupRepository().getPendingGroup().getId().longValue(), copy.getLongExtra("g_id", -1));
    }

    @Test
    public void newestPageMixesInAPromotionAndOpensGroups() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.elvalia.cookie_match";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity main = Starts.main();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        assertEquals(1, main.getTaskSession().getCount()); // the installed app is left out

        RecyclerView newest = list(tabs.getNewestFragment());
        newest.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        newest.layout(0, 0, 720, 10000); // every cell on screen
        assertEquals(7, newest.getAdapter().getItemCount()); // six groups and one promotion
        View promotion = null;
        for (int i = 0; i < newest.getChildCount(); i++) {
            TextView name = newest.getChildAt(i).findViewById(R.id.name_text);
            if ("Toy Crush Mania".contentEquals(name.getText())) promotion = newest.getChildAt(i);
        }
        assertNotNull(promotion);
        promotion.findViewById(R.id.mask).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("com.elvalia.toy_crush"));

        RecyclerView animals = list(tabs.getCategoryFragment(tabs.getCategoryIds().iterator().next()));
        animals.getChildAt(0).findViewById(R.id.mask).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Animals", new GroupRepository().getGroup(open.getLongExtra("id", 0)).getName());
        assertTrue(open.hasExtra("top") && open.getIntExtra("width", 0) > 0);
    }

    @Test
    public void lockedGroupUnlocksWithCoinsOrOffersCoinsAndSubscription() throws Exception {
        Starts.main();
        GroupActivity birds = openGroup("Birds");
        assertEquals(View.VISIBLE, birds.findViewById(R.id.footer).getVisibility());
        birds.findViewById(R.id.buy).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.price).performClick();
        Starts.idle(1500);
        assertEquals(700, UserStats.getCoins());
        assertEquals(1, new GroupRepository().getGroup(group("Birds").getId()).getEnabled());
        android.database.Cursor enabled = CrossStitchApplication.getInstance().getDaoSession().getDatabase().rawQuery(
                "select min(enable) from t_work where _id in (select work_id from t_group_work where group_id=?)",
                new String[]{String.valueOf(group("Birds").getId())});
        enabled.moveToFirst();
        assertEquals(1, enabled.getInt(0)); // its works too

        GroupActivity flower = openGroup("Flower"); // 800 coins, 700 left
        flower.findViewById(R.id.buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.price).performClick();
        Starts.idle(300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchae_list)); // the coin store dialog

        flower.findViewById(R.id.buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sub).performClick();
        Starts.idle(300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.monthly)); // the subscription offer
    }

    @Test
    public void unlockedGroupOpensWorksAndItsMorePopupSavesToTheGallery() throws Exception {
        Starts.main();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupActivity animals = openGroup("Animals");
        RecyclerView works = animals.findViewById(R.id.recycle_view);
        List<Design> designs = new WorkRepository().listWorksOfGroup(group("Animals").getId());
        assertEquals(designs.size(), works.getAdapter().getItemCount());
        works.getChildAt(0).findViewById(R.id.mask).performClick();
        assertEquals(TipsActivity.class.getName(), shadowOf(animals).getNextStartedActivity().getComponent().getClassName());

        Design started = designs.get(0);
        started.setThumbnail(started.getName());
        new WorkRepository().updateWork(started);
        animals.sendBroadcast(new Intent("com.elvalia.crossstitch.group_update_action"));
        Starts.idle(300);
        works.getChildAt(0).findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.more_save).performClick();
        File album = new File(Environment.getExternalStorageDirectory(), "CrossStitch");
        assertEquals(1, album.list().length);
    }
}
