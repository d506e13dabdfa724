/*
 * Shows a finished work on a share screen: an optional stitch-by-stitch replay, a share preview
 * card, a copy-link action and buttons for several share targets. initData loads the Design by
 * "wid" or by unique id. If the work has file base data it schedules the replay; it then picks the
 * share image from the gallery entry, from the work's fill bitmap, or from a gallery-update
 * broadcast it waits for. A successful share on an eligible work adds 200 to the "extra_coins"
 * preference, which MainActivity's initData later pays out, and marks the work and gallery entry
 * as shared so later shares give no reward. layoutPreview sizes the card once the window has focus
 * and the image size is known. Numbered handler messages start the animation, report that saving
 * finished, and show the failure dialog.
 */
package com.elvalia.crossstitch.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dao.entity.CrossStitch2;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Work2;
import com.elvalia.crossstitch.repository.CrossStitchRepository;
import com.elvalia.crossstitch.repository.GalleryRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.BitmapExporter;
import com.elvalia.crossstitch.util.BitmapTinter;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.ShareUtil;
import com.elvalia.crossstitch.view.PublishAnimatorBgView;
import com.elvalia.crossstitch.view.PublishAnimatorView;

import java.io.File;

public class PublishActivity extends BaseActivity implements View.OnClickListener {

    private ImageView previewImage;
    private PublishAnimatorBgView animatorBgView;
    private PublishAnimatorView animatorView;

    private TextView coinsText;
    private TextView shareMsgText;
    private View linkLinear;
    private View shareLinear;
    private View shareView;

    /**
     * An opaque copy shown in the preview and written to the cache file when sharing.
     */
    private Bitmap shareBitmap;

    /**
     * Loaded in initData; it is null when no work matches the intent's ids.
     */
    private Design work;
    /**
     * Taken from the "id" extra, defaulting to 0; it keys both the gallery entry and the works.
     */
    private Long uniqueId;
    /**
     * Set after a rewarded share and consumed in onResume, when the user returns from the share
     * target.
     */
    private boolean shared;
    private boolean showCoins;

    /**
     * Registered only when no gallery entry exists and coins are hidden; it unregisters itself
     * once the entry appears.
     */
    private BroadcastReceiver galleryReceiver;
    private boolean coinsEligible;

    /**
     * 642 is set when the work has file base data and the animation is scheduled. 139 is set otherwise, or
     * after the failure dialog is dismissed without reloading. The static preview is only made
     * visible under 139.
     */
    private int state;
    /**
     * The reload button sets this before the dialog dismisses, so the dismiss listener does not
     * fall back to the static preview during a retry.
     */
    private boolean reloading;

    /**
     * Makes the one-time swap from the link row to the share row in animateToShare happen exactly
     * once.
     */
    private boolean switchedToShare;

    /**
     * First taken from the pixel bitmap and then overwritten by the share bitmap's size; a zero
     * width keeps onWindowFocusChanged from calling layoutPreview.
     */
    private int imageWidth, imageHeight;
    /** Set once the window has its size, so layoutPreview can fit the card into it. */
    private boolean layoutReady;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 36:
                    // 36 is posted one second after initData whenever the work has file base data.
                    animatorView.startAnimation();
                    break;
                case 247:
                    persistWork();
                    break;
                case 649:
                    // 649 is posted by persistWork after the work is saved: it hides the spinner,
                    // re-enables copy link and replays the animation.
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    findViewById(R.id.copy_link).setEnabled(true);
                    reloading = false;
                    animatorView.startAnimation();
                    break;
                case 278:
                    // The dialog is skipped unless the activity is resumed and alive, so no dialog
                    // is shown for a background or finishing screen.
                    if (isResumedAndAlive()) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        reloading = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);
                        builder.setMessage(R.string.animation_failed);
                        builder.setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reloading = true;
                                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                                persistWork();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!reloading) {
                                    findViewById(R.id.copy_link).setEnabled(true);
                                    state = 139;

                                    previewImage.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Touches outside the dialog do not close it, so it is closed only by its
                        // buttons or back.
                        builder.show().setCanceledOnTouchOutside(false);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // The same text is copied to the clipboard and passed to the share targets.
        String text = getString(R.string.app_tag) + " " + getString(R.string.share_text) + "\n";
        switch (v.getId()) {
            case R.id.copy_link:
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, text);
                cmb.setPrimaryClip(clip);
                Toast.makeText(PublishActivity.this, R.string.copy_successfully, Toast.LENGTH_SHORT).show();
                // Copying also reveals the share buttons in place of the link row.
                animateToShare();
                break;
            case R.id.share_fb:
            case R.id.share_ins:
            case R.id.share_more:
            case R.id.share_twi:
                // Save bitmap to file
                File dir = new File(getCacheDir(), "images");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File file = new File(dir, "CrossStitch.png");
                FileUtils.saveBitmapToFile(shareBitmap, file);

                // The reward is granted only when shareTo reports success and the work is still
                // eligible. For example, a stored 200 becomes 400 if a second reward comes before
                // MainActivity pays the first.
                if (ShareUtil.shareTo(v.getId(), this, file.getAbsolutePath(), text)) {
                    if (coinsEligible) {
                        int coins = PrefsUtil.getInt(this, "extra_coins", 0);
                        coins += 200;
                        PrefsUtil.putInt(this, "extra_coins", coins);

                        new WorkRepository().markWorksShared(uniqueId);
                        new GalleryRepository().markShared(uniqueId);
                        shared = true;
                    }
                }
                break;
        }
    }

    public void animateToShare() {
        switchedToShare = false;
        // diff is the gap from the link row's bottom to its parent's bottom. The animator runs
        // from 0 to 2: below 1 the link row slides down by up to diff and fades out, and from 1
        // the share row slides up from diff to 0 and fades in. With diff = 300 and value 1.5, the
        // share row sits at translationY 150 with alpha 0.5.
        final int diff = ((View)linkLinear.getParent()).getHeight() - linkLinear.getBottom();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (value < 1) {
                    linkLinear.setTranslationY(diff * value);
                    linkLinear.setAlpha(1 - value);
                } else {
                    if (!switchedToShare) {
                        switchedToShare = true;
                        linkLinear.setVisibility(View.INVISIBLE);
                        shareLinear.setAlpha(0);
                        shareLinear.setVisibility(View.VISIBLE);
                    }
                    shareLinear.setTranslationY(diff * (2 - value));
                    shareLinear.setAlpha(value - 1);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(400);
        animator.start();
    }

    @Override
    protected void initData() {
        uniqueId = getIntent().getLongExtra("id", 0);
        long workId = getIntent().getLongExtra("wid", 0);
        WorkRepository workRepository = new WorkRepository();
        // A "wid" of 0 means no specific work was given, so the first work for the unique id is
        // used.
        if (workId == 0) {
            work = workRepository.getFirstWorkByUniqueId(uniqueId);
        } else {
            work = workRepository.getWork(workId);
        }

        String workNote = work != null ? work.getFileBaseData() : null;
        reloading = false;
        if (workNote == null) {
            state = 139;
        } else {
            state = 642;
            // The order list is set only if the cross stitch is found, but the animation is
            // scheduled either way.
            CrossStitch2 crossStitch = new CrossStitchRepository().getCrossStitch(work.getCrossStitchId());
            if (crossStitch != null) {
                animatorView.setOrderList(crossStitch.getOrderList());
            }
            messageHandler.sendEmptyMessageDelayed(36, 1000);
        }

        showCoins = getIntent().getBooleanExtra("show_coins", true);

        Work2 gallery = new GalleryRepository().getGallery(uniqueId);

        // Because && binds tighter than ||, this reads: animating, or no coins and no gallery
        // entry. work must be non-null and its file decodable here.
        if (state != 139 || !showCoins && gallery == null) {
            previewImage.setVisibility(View.INVISIBLE);
            // The pixel bitmap feeds both animator views, and its size is kept until a share
            // bitmap replaces it.
            Bitmap bitmap = BitmapFactory.decodeFile(work.getPixelsBitmap());
            animatorBgView.setPixelBitmap(bitmap);
            animatorView.setPixelBitmap(bitmap);
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            if (!showCoins && gallery == null) {
                previewImage.setImageBitmap(bitmap);
            }
        }

        if (showCoins || gallery != null) {
            // Generate thumbnail
            if (gallery != null) {
                // A gallery image is preferred over the work's fill bitmap; if neither loads, the
                // screen closes.
                shareBitmap = BitmapFactory.decodeFile(gallery.getPath());
                // A shared value of 1 turns the reward off; null or any other value allows it. The
                // same rule applies to the work below.
                coinsEligible = (gallery.getShared() == null || gallery.getShared() != 1);
            } else if (work != null) {
                shareBitmap = BitmapExporter.loadBitmap(this, work.getFillBitmap());
                coinsEligible = work.getShared() == null || work.getShared() != 1;
            }

            if (shareBitmap == null) {
                finish();
                return;
            }

            imageWidth = shareBitmap.getWidth();
            imageHeight = shareBitmap.getHeight();
            // The size is read before opaqueCopy, so it reflects the decoded image.
            shareBitmap = BitmapTinter.opaqueCopy(shareBitmap);
            previewImage.setImageBitmap(shareBitmap);
        } else {
            // Wait for gallery update
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            galleryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Work2 gallery = new GalleryRepository().getGallery(uniqueId);
                    if (gallery != null) {
                        shareBitmap = BitmapFactory.decodeFile(gallery.getPath());
                        coinsEligible = (gallery.getShared() == null || gallery.getShared() != 1);
                        shareBitmap = BitmapTinter.opaqueCopy(shareBitmap);

                        previewImage.setImageBitmap(shareBitmap);
                        if (state == 139) {
                            previewImage.setVisibility(View.VISIBLE);
                        }

                        unregisterReceiver(galleryReceiver);
                        galleryReceiver = null;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvalia.crossstitch.gallery_update_action");
            registerReceiver(galleryReceiver, filter);
        }

        // coinsEligible is still false in the waiting branch, so the coins panel is hidden there
        // too.
        if (!coinsEligible || !showCoins) {
            findViewById(R.id.coins_info).setVisibility(View.GONE);
        }
        // The shown 200 matches the amount onClick adds to "extra_coins".
        coinsText.setText(String.format("+ 200%s", getString(R.string.coins)));
        shareMsgText.setText(String.format(getString(R.string.share_get_coins), Integer.valueOf(200)));

        // If the window already had focus, layout happens now; otherwise onWindowFocusChanged will
        // do it.
        if (layoutReady) {
            layoutPreview();
        }
    }

    /**
     * 布局分享图片预览
     */
    public void layoutPreview() {
        // mar is a 2dp border on each side of the card, added to both axes.
        final int mar = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // measure(0, 0) is an unspecified measure, which gives each bar's natural height before
        // layout.
        toolbar.measure(0, 0);
        View opView = findViewById(R.id.share_op);
        opView.measure(0, 0);
        // The free height is the screen height minus the toolbar, the share bar and both borders,
        // and also minus the coins panel and a 20dp gap when that panel is shown.
        int viewHeight = point.y - toolbar.getMeasuredHeight() - opView.getMeasuredHeight() - mar * 2;
        View coinsInfo = findViewById(R.id.coins_info);
        if (coinsEligible && showCoins) {
            coinsInfo.measure(0, 0);
            viewHeight -= (coinsInfo.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.dimen_20dp));
        }
        int width = point.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp) * 2 - mar * 2;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shareView.getLayoutParams();
        // Fits the image by width when its scaled height fits, else by height. With width 1000 and
        // a 500×400 image the scaled height is 800. If viewHeight is 1100 the card is 1000 by 800
        // plus borders, with top and bottom margins of (1100 − 800) / 3 = 100. If viewHeight is
        // 700 the card is 500·700/400 = 875 wide by 700 high, plus borders. Integer division
        // truncates.
        if (viewHeight > imageHeight * width / imageWidth) {
            params.width = width + mar * 2;
            params.height = imageHeight * width / imageWidth + mar * 2;
            params.topMargin = params.bottomMargin = (viewHeight - imageHeight * width / imageWidth) / 3;
        } else {
            params.width = imageWidth * viewHeight / imageHeight + mar * 2;
            params.height = viewHeight + mar * 2;
        }

        if (coinsEligible && showCoins) {
            // The coins panel is widened to the card's width, or capped at the screen width minus
            // the side margins.
            if (coinsInfo.getMeasuredWidth() < params.width) {
                coinsInfo.getLayoutParams().width = params.width;
            } else if (coinsInfo.getMeasuredWidth() > point.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp) * 2) {
                coinsInfo.getLayoutParams().width = point.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp) * 2;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, so the exit uses the slide-out
        // animation.
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shared) {
            // Returning from a rewarded share turns off further rewards for this screen and
            // schedules the coins dialog.
            coinsEligible = false;
            CrossStitchApplication.getInstance().scheduleCoinsDialog();
            shared = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may already have unregistered itself, in which case the field is null and
        // this block is skipped.
        if (galleryReceiver != null) {
            try {
                unregisterReceiver(galleryReceiver);
            } catch (Exception e) {
                // ignore
            }
            galleryReceiver = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_publish;
    }

    @Override
    protected void initViews() {
        previewImage = (ImageView) findViewById(R.id.img);
        coinsText = (TextView) findViewById(R.id.coins_text);
        shareMsgText = (TextView) findViewById(R.id.share_msg_text);
        linkLinear = findViewById(R.id.link_linear);
        shareLinear = findViewById(R.id.share_linear);
        shareView = findViewById(R.id.share_view);

        animatorView = (PublishAnimatorView) findViewById(R.id.animator_view);
        animatorBgView = (PublishAnimatorBgView) findViewById(R.id.animator_bg);

        findViewById(R.id.copy_link).setOnClickListener(this);
        findViewById(R.id.share_fb).setOnClickListener(this);
        findViewById(R.id.share_ins).setOnClickListener(this);
        findViewById(R.id.share_twi).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);
    }

    @Override
    protected void setupToolbarTitle() {
        // The navigation icon is replaced with a close icon.
        toolbar.setTitle(R.string.more_share);
        toolbar.setNavigationIcon(R.drawable.ic_close);
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus after the image size is known.
        if (hasFocus && !layoutReady && imageWidth > 0) {
            layoutReady = true;
            layoutPreview();
        }
    }

    /**
     * Saves the work on the calling thread, then posts 649 so the UI resumes the animation.
     */
    public void persistWork() {
        WorkRepository workRepository = new WorkRepository();
        workRepository.updateWork(work);
        messageHandler.sendEmptyMessage(649);
    }
}
