/*
 * Drives the browsing screens after a real start: the free, newest and category pages of
 * MainFragment, GroupActivity for one group, and the purchase dialogs. Helpers look groups up by
 * name in GroupRepository, open GroupActivity by id, and lay a RecyclerView out at 720x10000
 * pixels so every row is bound and can be read by position. Each test changes data through the
 * repositories or the DAO session, then reloads or broadcasts so the screens read it back, and
 * checks the intents they start, the rows they show and the coins left.
 */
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.fragment.CategoryFragment;
import com.elvalia.crossstitch.fragment.MainFragment;
import com.elvalia.crossstitch.fragment.NewestFragment;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.UserStats;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Needs the fragment's view to exist; the pages are reached through MainFragment after
     * Starts.main.
     */
    private static RecyclerView list(androidx.fragment.app.Fragment page) {
        return page.getView().findViewById(R.id.recycle_view);
    }

    /**
     * Searches only listCurrentGroups and fails with the missing name as the message.
     */
    private static Group2 group(String name) {
        for (Group2 g : new GroupRepository().listCurrentGroups()) {
            if (g.getName().equals(name)) return g;
        }
        throw new AssertionError(name);
    }

    private static GroupActivity openGroup(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("id", group(name).getId());
        // Window focus is delivered after setup, as on a device once the window shows.
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().windowFocusChanged(true).get();
        Starts.idle(1500); // the opening animation
        return activity;
    }

    @Test
    public void freePageOpensTheTipsFirstThenTheEditorAndOffersMore() throws Exception {
        MainActivity main = Starts.main();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        RecyclerView free = list(tabs.getFreeFragment());
        // The mask over a cell takes the click; the free page's first cell is used.
        free.getChildAt(0).findViewById(R.id.mask).performClick();
        // The first open of a work goes to the tips screen, flagged as a first visit.
        Intent tips = shadowOf(main).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        assertTrue(tips.getBooleanExtra("first", false));
        // The same cell a second time goes straight to the editor.
        free.getChildAt(0).findViewById(R.id.mask).performClick();
        assertEquals(CrossStitchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a started work gets the "more" popup: a new copy of it in its group
        Design work = new WorkRepository().getWork(tips.getLongExtra("id", 0));
        // Filling the work with its own pixels makes it a started work.
        work.setFillBitmap(work.getPixelsBitmap());
        new WorkRepository().updateWork(work);
        // The broadcast makes the page reload its cells, and idle lets the reload finish before
        // the click.
        main.sendBroadcast(new Intent("com.elvalia.crossstitch.group_update_action"));
        Starts.idle(300);
        free.getChildAt(0).findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.more_new).performClick();
        Intent copy = shadowOf(main).getNextStartedActivity();
        assertTrue(copy.getBooleanExtra("new", false));
        assertEquals(new GroupRepository().getFreeGroup().getId().longValue(), copy.getLongExtra("g_id", -1));
    }

    @Test
    public void newestPageMixesInAPromotionAndOpensGroups() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.elvalia.cookie_match";
        // Marks one package as installed in the shadow package manager before the main screen
        // loads its recommendations.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity main = Starts.main();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        assertEquals(1, main.getRecommendedApps().getCount()); // the installed app is left out

        RecyclerView newest = list(tabs.getNewestFragment());
        // A RecyclerView binds only the rows that fit its bounds, so a 10000-pixel-tall layout
        // puts all seven cells on screen for the loop below.
        newest.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        newest.layout(0, 0, 720, 10000); // every cell on screen
        assertEquals(7, newest.getAdapter().getItemCount()); // six groups and one promotion
        View promotion = null;
        for (int i = 0; i < newest.getChildCount(); i++) {
            // The promotion is found by its shown name rather than by position.
            TextView name = newest.getChildAt(i).findViewById(R.id.name_text);
            if ("Toy Crush Mania".contentEquals(name.getText())) promotion = newest.getChildAt(i);
        }
        assertNotNull(promotion);
        promotion.findViewById(R.id.mask).performClick();
        // The promotion's click starts an intent whose data names the promoted package.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("com.elvalia.toy_crush"));

        // The first id from getCategoryIds is the category whose first cell is the Animals group.
        RecyclerView animals = list(tabs.getCategoryFragment(tabs.getCategoryIds().iterator().next()));
        animals.getChildAt(0).findViewById(R.id.mask).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Animals", new GroupRepository().getGroup(open.getLongExtra("id", 0)).getName());
        // The intent also carries a top extra and a positive width extra.
        assertTrue(open.hasExtra("top") && open.getIntExtra("width", 0) > 0);
    }

    /** Lays every row out, reloading until the promotion is not the last row; returns its position. */
    private static int promotionBeforeALastGroup(RecyclerView list, Runnable reload) {
        // View type 0 marks the promotion row, and the list must hold one for the search below to
        // return. Reloading repeats until the promotion is not last, so the row after it is a
        // group row for renameTheGroupBehind.
        layOut(list);
        while (list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0) {
            reload.run();
            layOut(list);
        }
        for (int p = 0; ; p++) {
            if (list.getAdapter().getItemViewType(p) == 0) return p;
        }
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 10000);
    }

    private static String row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition finds only bound rows, so callers lay the list out
        // first.
        View view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        // A hidden view counts as empty text, which is how a row without a price reads.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void rowsBehindAPromotionRefreshTheirOwnGroup() throws Exception {
        MainActivity main = Starts.main();
        final MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        GroupRepository groups = new GroupRepository();
        long animals = tabs.getCategoryIds().iterator().next();
        Group2 ocean = group("Ocean");
        for (int i = 0; i < 2; i++) { // six groups in the category make room for a promotion
            // The extra groups borrow Ocean's cover, price, size and date.
            groups.linkGroupToCategory(new Group2(null, "Extra " + i, ocean.getCover(), ocean.getPrice(), ocean.getSize(),
                    0, 50 + i, null, ocean.getDate()), animals);
        }
        Group2 first = group("Animals");
        first.setEnabled(0); // locked again: the newest list's last group
        // Animals and Birds both get firebase version 2, which puts them ahead of the other groups
        // in the order checked below.
        first.setFirebaseVersion(2);
        groups.updateGroup(first);
        Group2 birds = group("Birds");
        birds.setFirebaseVersion(2);
        groups.updateGroup(birds);
        Set<Integer> bought = new HashSet<>();
        // Every current group's unique id goes into the set, so it counts all groups as bought.
        for (Group2 g : groups.listCurrentGroups()) bought.add(g.getUniqueId());

        final CategoryFragment category = tabs.getCategoryFragment(animals);
        // Reloading picks up the extra groups and the changed versions.
        category.reloadItems();
        RecyclerView list = list(category);
        // ad is the promotion's position, in a layout where a group row follows it.
        int ad = promotionBeforeALastGroup(list, category::reloadItems);
        assertEquals("Animals", row(list, 0, R.id.name_text)); // new groups by number, then the rest
        // Birds sits second, or third when the promotion landed between the two.
        assertEquals("Birds", row(list, ad == 1 ? 2 : 1, R.id.name_text));
        category.markDownloaded(bought);
        renameTheGroupBehind(list, ad, "Renamed", category::updateItem);

        CrossStitchApplication.getInstance().getDaoSession().getGroupDao().detachAll(); // read back unbought
        final NewestFragment newest = tabs.getNewestFragment();
        newest.reload();
        list = list(newest);
        ad = promotionBeforeALastGroup(list, newest::reload);
        // updateFlags gets the same bought set, so the newest rows also drop their prices.
        newest.updateFlags(bought);
        renameTheGroupBehind(list, ad, "Renamed again", newest::updateItem);
    }

    /** No row shows a price once all is bought; the group behind the promotion is renamed through update, and its row follows. */
    private static void renameTheGroupBehind(RecyclerView list, int ad, String name, LongConsumer update) {
        layOut(list);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            if (p != ad) assertEquals("", row(list, p, R.id.price_text)); // bought
        }
        // The group row right after the promotion is looked up by its shown name, which must match
        // a current group.
        Group2 next = group(row(list, ad + 1, R.id.name_text));
        next.setName(name);
        new GroupRepository().updateGroup(next);
        // update receives only the changed group's id; the final check shows that this row is
        // redrawn with the new name.
        update.accept(next.getId());
        layOut(list);
        assertEquals(name, row(list, ad + 1, R.id.name_text));
    }

    @Test
    @Config(qualifiers = "land")
    public void theNewestCopyOfAWorkComesFirstAndGroupsUseThreeColumnsInLandscape() throws Exception {
        // Seeds the database before the works are changed, so the main screen built afterwards
        // reads the copies.
        Starts.splash();
        long[] groupIds = {new GroupRepository().getFreeGroup().getId(), group("Animals").getId()};
        long[] copies = new long[2];
        for (int i = 0; i < 2; i++) {
            Design work = new WorkRepository().listWorksOfGroup(groupIds[i]).get(0);
            // The original gets position 0 and time 1000; the copy then shares its pos and differs
            // only by a newer time.
            work.setPos(0);
            work.setTime(1000L);
            new WorkRepository().updateWork(work);
            // Clearing the id makes linkWorkToGroup insert a new row, whose id it returns.
            work.setId(null);
            // 30 * 86400000L is 2,592,000,000 ms, beyond the int range, so the L keeps the product
            // a long.
            work.setTime(1000L + 30 * 86400000L); // a month newer, same pos
            copies[i] = new WorkRepository().linkWorkToGroup(work, groupIds[i]);
            CrossStitchApplication.getInstance().getDaoSession().getWorkDao().detachAll(); // the original is read back as itself
        }
        MainActivity main = Starts.main();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        list(tabs.getFreeFragment()).getChildAt(0).findViewById(R.id.mask).performClick();
        // The free page's first cell opens the copy: among equal positions the newer time comes
        // first.
        assertEquals(copies[0], shadowOf(main).getNextStartedActivity().getLongExtra("id", 0));

        GroupActivity animals = openGroup("Animals");
        RecyclerView works = animals.findViewById(R.id.recycle_view);
        // Landscape qualifiers give the group's work grid three columns.
        assertEquals(3, ((StaggeredGridLayoutManager) works.getLayoutManager()).getSpanCount());
        works.getChildAt(0).findViewById(R.id.mask).performClick();
        assertEquals(copies[1], shadowOf(animals).getNextStartedActivity().getLongExtra("id", 0));

        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("id", 987654L);
        // GroupActivity ends itself during setup when the id matches nothing.
        assertTrue(Robolectric.buildActivity(GroupActivity.class, unknown).setup().get().isFinishing()); // no such group
    }

    @Test
    public void lockedGroupUnlocksWithCoinsOrOffersCoinsAndSubscription() throws Exception {
        Starts.main();
        GroupActivity birds = openGroup("Birds");
        // The footer with the buy button shows for a group not yet unlocked.
        assertEquals(View.VISIBLE, birds.findViewById(R.id.footer).getVisibility());
        birds.findViewById(R.id.buy).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // Paying from the info dialog's price button spends the coins: 1000 - 700 = 300 for Birds.
        info.findViewById(R.id.price).performClick();
        Starts.idle(1500);
        assertEquals(700, UserStats.getCoins());
        assertEquals(1, new GroupRepository().getGroup(group("Birds").getId()).getEnabled());
        // min(enable) is 1 only if no work linked to Birds still has 0.
        android.database.Cursor enabled = CrossStitchApplication.getInstance().getDaoSession().getDatabase().rawQuery(
                "select min(enable) from t_work where _id in (select work_id from t_group_work where group_id=?)",
                new String[]{String.valueOf(group("Birds").getId())});
        enabled.moveToFirst();
        assertEquals(1, enabled.getInt(0)); // its works too

        GroupActivity flower = openGroup("Flower"); // 800 coins, 700 left
        flower.findViewById(R.id.buy).performClick();
        // With fewer coins than the price, the price button leads to the coin store instead of
        // unlocking.
        ShadowDialog.getLatestDialog().findViewById(R.id.price).performClick();
        Starts.idle(300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchae_list)); // the coin store dialog

        flower.findViewById(R.id.buy).performClick();
        // The info dialog's sub button leads to the subscription offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.sub).performClick();
        Starts.idle(300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.monthly)); // the subscription offer
    }

    @Test
    public void unlockedGroupOpensWorksAndItsMorePopupSavesToTheGallery() throws Exception {
        Starts.main();
        // Storage permission is granted up front, so saving needs no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupActivity animals = openGroup("Animals");
        RecyclerView works = animals.findViewById(R.id.recycle_view);
        List<Design> designs = new WorkRepository().listWorksOfGroup(group("Animals").getId());
        // The grid has one cell per work linked to the group.
        assertEquals(designs.size(), works.getAdapter().getItemCount());
        works.getChildAt(0).findViewById(R.id.mask).performClick();
        // The first open again goes through the tips screen.
        assertEquals(TipsActivity.class.getName(), shadowOf(animals).getNextStartedActivity().getComponent().getClassName());

        Design started = designs.get(0);
        started.setFillBitmap(started.getPixelsBitmap());
        new WorkRepository().updateWork(started);
        animals.sendBroadcast(new Intent("com.elvalia.crossstitch.group_update_action"));
        Starts.idle(300);
        works.getChildAt(0).findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Saving writes the started work's image into a CrossStitch folder on external storage;
        // exactly one file there shows it was written once.
        popup.getContentView().findViewById(R.id.more_save).performClick();
        File album = new File(Environment.getExternalStorageDirectory(), "CrossStitch");
        assertEquals(1, album.list().length);
    }
}
