/*
 * Shows an invite screen where a signed-in user copies or shares a personal invite link. After
 * data setup, and again when the sign-in result returns, the current Firebase user's stored link
 * is looked up in InviteRepository. If no link is stored, a short dynamic link is built
 * asynchronously behind a progress dialog, then saved to the repository and under
 * users/<uid>/name. If a link is stored and the display name has changed, the new name is written
 * to both places. The inviteLink field is filled by the lookup or by the creation callback, and
 * the click handlers read it to copy or share.
 */
package com.elvalia.crossstitch.activity;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dao.model.InviteLink;
import com.elvalia.crossstitch.dialog.LoginDialog;
import com.elvalia.crossstitch.helper.ActivityHelper;
import com.elvalia.crossstitch.service.InviteRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.ShareUtil;

public class InviteActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnKeyListener, DialogInterface.OnClickListener {

    /** Request code of the sign-in that LoginDialog starts. */
    private static final int LOGIN_REQUEST = 499;

    /**
     * Platform line separator, read once when the class loads.
     */
    public static String lineSeparator = System.getProperty("line.separator");

    /**
     * Set in initViews; playShareTransition slides this view out and shareLinearView in.
     */
    public View copyLinkView;
    public View shareLinearView;
    /**
     * Null until a repository lookup or a successful link creation fills it.
     */
    public String inviteLink;
    public InviteRepository inviteRepository;

    @Override
    public int getLayoutId() {
        return R.layout.activity_invite;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public void initViews() {
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.copy_link).setOnClickListener(this);
        findViewById(R.id.share_fb).setOnClickListener(this);
        findViewById(R.id.share_twi).setOnClickListener(this);
        findViewById(R.id.share_ins).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);

        copyLinkView = findViewById(R.id.copy_link);
        shareLinearView = findViewById(R.id.share_linear);
    }

    @Override
    public void initBeforeContent() {
    }

    @Override
    protected void setupToolbarTitle() {
    }

    /**
     * The message shows the per-user coin reward. With no signed-in user the link stays null; a
     * copy tap then offers sign-in.
     */
    @Override
    public void initData() {
        ActivityHelper.setup(this);
        ((TextView)findViewById(R.id.msg)).setText(String.format(getString(R.string.invite_msg), AppSettings.inviteCoinsPerUser));
        inviteRepository = new InviteRepository();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user != null) {
            InviteLink link = inviteRepository.findByUserId(user.getUid());
            if(link == null) {
                createInviteLink(user);
            }else {
                inviteLink = link.getLink();
                // The name is synced only when the display name is non-null and differs. For
                // example, a stored "Ann" with display name "Anna" updates the repository record
                // and users/<uid>/name.
                if (user.getDisplayName() != null && !user.getDisplayName().equals(link.getName())) {
                    link.setName(user.getDisplayName());
                    inviteRepository.update(link);
                    FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("name").setValue(user.getDisplayName());
                }
            }
        }

    }

    /**
     * Runs asynchronously and returns at once. The progress dialog stays up until the success or
     * failure callback dismisses it. Taps outside the dialog are ignored, and key events go to
     * onKey.
     */
    public final void createInviteLink(FirebaseUser user) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        final String userId = user.getUid();
        final String userName = user.getDisplayName();

        // The deep link carries the uid as invited_by and the URL-encoded display name, with a
        // null name sent as an empty string. The link host comes from the app_host string
        // resource.
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse("https://invite.example/crossstitch?invited_by=" + userId + "&name="+Uri.encode(userName == null ? "" : userName)))
                .setDynamicLinkDomain(getString(R.string.app_host))
                // Open links with this app on Android
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder().build())
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink shortDynamicLink) {
                        // inviteLink is set only here, so a creation that fails leaves it null.
                        // The next copy tap then looks up the repository again and, with no stored
                        // record, starts creation again. A successful creation does not copy the
                        // link; the user must tap copy again.
                        inviteLink = shortDynamicLink.getShortLink().toString();
                        logEvent("invite", "create_invite_link", userId);

                        InviteLink link = new InviteLink();
                        link.setLink(inviteLink);
                        link.setUserId(userId);
                        link.setName(userName);

                        inviteRepository.insert(link);
                        // 保存到数据库
                        FirebaseDatabase  database = FirebaseDatabase.getInstance();
                        DatabaseReference reference = database.getReference();
                        reference.child("users").child(userId).child("name").setValue(userName);
                        dialog.dismiss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Makes the swap to the share row happen once per transition. It is reset whenever a new
     * transition starts.
     */
    public boolean shareShown = false;

    public final void playShareTransition() {
        shareShown = false;
        final View parent = (View) copyLinkView.getParent();
        // The space below the copy view inside its parent. For example, a parent 800px tall and a
        // view bottom at 600 give 200px of travel.
        final int distance = parent.getHeight() - copyLinkView.getBottom();
        // Values run from 0 to 2 over 200 ms. In the first half the copy view slides down and
        // fades out; in the second half the share row rises from the same offset and fades in. At
        // 0.5 the copy view sits 100px down with alpha 0.5. At 1.5 the share row sits 100px down
        // with alpha 0.5, and at 2 it rests at 0 with alpha 1.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 2f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                if (progress < 1f) {
                    copyLinkView.setTranslationY(distance * progress);
                    copyLinkView.setAlpha(1f - progress);
                } else {
                    if (!shareShown) {
                        shareShown = true;
                        // INVISIBLE rather than GONE keeps the copy view's slot, so the rest of
                        // the layout does not reflow while the share row appears.
                        copyLinkView.setVisibility(View.INVISIBLE);
                        shareLinearView.setAlpha(0);
                        shareLinearView.setVisibility(View.VISIBLE);
                    }
                    shareLinearView.setTranslationY(distance * (2f - progress));
                    shareLinearView.setAlpha(progress - 1f);
                }
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Repeats the lookup from initData whatever the result code was, since a sign-in may have
        // succeeded. Other request codes go to the base class.
        if(requestCode == LOGIN_REQUEST) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user != null) {
                InviteLink link = inviteRepository.findByUserId(user.getUid());
                if(link == null) {
                    createInviteLink(user);
                }else {
                    inviteLink = link.getLink();
                    if (user.getDisplayName() != null && !user.getDisplayName().equals(link.getName())) {
                        link.setName(user.getDisplayName());
                        inviteRepository.update(link);
                        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("name").setValue(user.getDisplayName());
                    }
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a slide out at the bottom after the activity
        // finishes.
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                // Closing goes through onBackPressed so it gets the same exit animation.
                onBackPressed();
                break;
            case R.id.copy_link:
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if(user == null) {
                    // The sign-in result comes back through onActivityResult with LOGIN_REQUEST.
                    new LoginDialog(this, LOGIN_REQUEST).showDialog();
                    return;
                }
                // With no link in memory, the stored record is used if there is one. Otherwise
                // creation starts and this tap copies nothing.
                if(inviteLink == null) {
                    InviteLink link = inviteRepository.findByUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    if(link == null) {
                        createInviteLink(FirebaseAuth.getInstance().getCurrentUser());
                        return;
                    }else {
                        inviteLink = link.getLink();
                    }
                }
                if(inviteLink != null) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, inviteLink);
                    cm.setPrimaryClip(clip);

                    Toast.makeText(this, R.string.copy_successfully, Toast.LENGTH_SHORT).show();
                    playShareTransition();
                }
                break;

            case R.id.share_more:
            case R.id.share_fb:
            case R.id.share_twi:
            case R.id.share_ins:
                // The share buttons do no sign-in or link check. They pass the clicked id, this
                // activity and the current inviteLink straight to ShareUtil.
                ShareUtil.shareTo(view.getId(), this, null, inviteLink);

                break;
        }
    }



    /**
     * Returning false consumes no key, so the progress dialog keeps its default key handling.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return false;
    }

    /**
     * Dialog button clicks are ignored.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
