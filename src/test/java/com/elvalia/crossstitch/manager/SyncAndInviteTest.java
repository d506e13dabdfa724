/*
 * Exercises the app's cloud side: anonymous sign-in, invite links, merging coins and groups with
 * the users tree of Firebase Realtime Database, and the invite reward shown in the editor. Each
 * test starts signed out with an empty tree, then drives activities and writes under users/<uid>
 * directly to act as another device or a friend. user() and read() give the current account's node
 * and read one value from it, and signIn() signs in anonymously and waits for the app to react.
 * Expected balances are built from the 1000 starting coins plus rewards.
 */
package com.elvalia.crossstitch.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.activity.CrossStitchActivity;
import com.elvalia.crossstitch.activity.EditorTest;
import com.elvalia.crossstitch.activity.InviteActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.SplashActivity;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.service.InviteRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.UserStats;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncAndInviteTest {

    /**
     * Points at users/<uid> of the signed-in user; with nobody signed in, getCurrentUser() is null
     * and this throws.
     */
    private static DatabaseReference user() {
        return FirebaseDatabase.getInstance().getReference().child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Reads a value of the database replacement, as the app's listeners get it. */
    private static Object read(DatabaseReference ref) throws Exception {
        // A one-slot array holds the result because the anonymous listener can only write through
        // an effectively final variable; if the callback has not run within the wait, null is
        // returned.
        final Object[] value = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Starts.idle(100);
        return value[0];
    }

    @Before
    public void signedOutWithAnEmptyCloud() throws Exception {
        // The stand-ins live as long as the process: drop the earlier tests' account and listeners.
        java.lang.reflect.Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        // Removing the root clears every users node earlier tests wrote.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    private static void signIn() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        // The wait lets the listeners that react to a new user finish merging and paying before
        // the test checks anything.
        Starts.idle(1000);
    }

    @Test
    public void aNewUserGetsStartingCoinsPaysTheInviterAndIsKeptInTheCloud() throws Exception {
        Uri invite = FirebaseDynamicLinks.getInstance().createDynamicLink() // as the invite screen makes it
                .setLink(Uri.parse("https://invite.example/crossstitch?invited_by=friend&name=Fay"))
                .setDynamicLinkDomain(RuntimeEnvironment.getApplication().getString(R.string.app_host))
                .buildShortDynamicLink().getResult().getShortLink();
        Intent open = new Intent(Intent.ACTION_VIEW, invite).addCategory(Intent.CATEGORY_BROWSABLE);
        // The short link must resolve to SplashActivity, so an invited user's first start goes
        // through the splash screen.
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
        // Starting through the splash with the link stores the inviter's uid, "friend", under
        // invitedUId.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Starts.splash(open)).setup().get();
        Starts.idle(1000);
        assertEquals("friend", PrefsUtil.getString(main, "invitedUId", null));
        // The friend's invited list already holds one entry so the test can check that the new uid
        // is appended after a comma.
        FirebaseDatabase.getInstance().getReference().child("users").child("friend").child("invited").setValue("someone");
        signIn();

        // 1000 starting coins, 1800 more and the invite bonus must total 3000 for the displayed
        // "3,000" to match, so inviteBonusCoins is 200 here.
        assertEquals(1000 + 1800 + AppSettings.inviteBonusCoins, UserStats.getCoins());
        assertEquals("3,000", ((TextView) main.findViewById(R.id.coins)).getText().toString());
        // The merged balance is written back to the account, and the account's groups list
        // contains 17.
        assertEquals(3000L, read(user().child("coins")));
        assertTrue(((String) read(user().child("groups"))).contains("17"));
        assertTrue(((String) read(FirebaseDatabase.getInstance().getReference().child("users").child("friend").child("invited")))
                .endsWith("," + FirebaseAuth.getInstance().getCurrentUser().getUid()));
        // Adding two imports must raise the cloud count from 1 to 3.
        UserStats.addImports(2);
        assertEquals(1L + 2, read(user().child("imports")));
    }

    @Test
    public void signingInOnAnotherStartMergesCoinsGroupsAndInvites() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously(); // the account, kept from another device
        DatabaseReference account = user();
        // Signing out leaves the account's data in the cloud; the test then writes coins and
        // groups there as another device would.
        FirebaseAuth.getInstance().signOut();
        account.child("coins").setValue(2800);
        account.child("groups").setValue("0,1,3,17"); // Birds bought there

        MainActivity main = Starts.main(); // 1,000 coins here
        signIn();
        // After sign-in the balance is the cloud's 2800, not the sum of 1000 and 2800.
        assertEquals(2800, UserStats.getCoins());
        assertEquals("2,800", ((TextView) main.findViewById(R.id.coins)).getText().toString());
        account.child("invited").setValue("a,b"); // two friends join
        Starts.idle(300);
        // Each new invited uid pays inviteCoinsPerUser, and the invited node is removed once paid,
        // which read() reports as null.
        assertEquals(2800 + 2 * AppSettings.inviteCoinsPerUser, UserStats.getCoins());
        // Birds, listed as bought in the cloud groups, becomes enabled locally.
        Group2 birds = new GroupRepository().getGroup(idOf("Birds"));
        assertEquals(1, birds.getEnabled());
        assertNull(read(user().child("invited")));
    }

    /**
     * Finds a current group's row id by name, failing the test with that name if it is absent.
     */
    private static long idOf(String name) {
        for (Group2 g : new GroupRepository().listCurrentGroups()) {
            if (g.getName().equals(name)) return g.getId();
        }
        throw new AssertionError(name);
    }

    @Test
    public void inviteScreenSignsInThenMakesCopiesAndSharesTheLink() throws Exception {
        Starts.main();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(R.id.copy_link).performClick(); // signed out: sign in first
        // Confirming the login dialog starts sign-in for a result.
        Dialog login = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) login).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Starts.idle(100);
        Intent signIn = shadowOf(invite).getNextStartedActivityForResult().intent;
        // The sign-in activity is run with the same intent, then OK is delivered to the invite
        // screen so it carries on after login.
        Robolectric.buildActivity(com.firebase.ui.auth.KickoffActivity.class, signIn).setup();
        shadowOf(invite).receiveResult(signIn, android.app.Activity.RESULT_OK, null);
        Starts.idle(1000);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // After login an invite link is stored for the new uid; it uses the app host and contains
        // the uid, and the account's name is written to the cloud.
        String link = new InviteRepository().findByUserId(uid).getLink();
        assertTrue(link.startsWith("https://" + invite.getString(R.string.app_host)));
        assertTrue(link.contains(uid));
        assertEquals("Local user", read(user().child("name")));

        // Signed in now, copying puts that same link on the clipboard, and the general share wraps
        // it in a chooser as the shared text.
        invite.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Starts.idle(500);
        invite.findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEditorShowsWhoJoinedThroughAnInvite() throws Exception {
        Starts.main();
        signIn();
        CrossStitchActivity editor = EditorTest.open(EditorTest.smallWork().getId()).get();
        // Ann's name is written before the invited entry so the dialog can show it.
        FirebaseDatabase.getInstance().getReference().child("users").child("ann").child("name").setValue("Ann");
        int coins = UserStats.getCoins();
        user().child("invited").setValue("ann"); // Ann signed in through this user's link
        Starts.idle(300);
        // The open editor reacts as well: the balance rises by 500 and a dialog names Ann with a
        // +500 banner.
        assertEquals(coins + 500, UserStats.getCoins());
        Dialog inviter = ShadowDialog.getLatestDialog();
        assertEquals("Ann joined through your invitation. You get 500 coins!",
                ((TextView) inviter.findViewById(R.id.msg)).getText().toString());
        assertEquals("+500", ((TextView) inviter.findViewById(R.id.banner)).getText().toString());
    }
}
