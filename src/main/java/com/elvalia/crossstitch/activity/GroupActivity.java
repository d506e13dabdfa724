/*
 * Shows one group of cross-stitch designs in a staggered grid under a collapsing cover image, with
 * the grid and group loaded from GroupRepository and WorkRepository in initData. A locked group
 * (enabled not 1) gets a buy footer, and buying runs through GroupInfoDialog, the coin dialogs and
 * BillingManager callbacks into markPurchased. The static pending flags and introReady outlive the
 * instance: a fresh start plays an intro that grows the cover from the rectangle in the intent
 * extras, while a recreated instance skips it and lets handler message 82 reopen whichever dialogs
 * were open. Broadcasts link the screen to other components: it requests downloads, listens for
 * updated works and covers, and announces its visibility and unlocks.
 */
package com.elvalia.crossstitch.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.dialog.GroupInfoDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsGridDialog;
import com.elvalia.crossstitch.dialog.RateShareDialog;
import com.elvalia.crossstitch.dialog.SubscriptionDialog;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.BitmapExporter;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PermissionUtil;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.util.SubscriptionChecker;
import com.elvalia.crossstitch.view.CategoryImageView;
import com.elvalia.crossstitch.view.InterceptCoordinatorLayout;
import com.elvalia.crossstitch.view.OnPurchaseListener;
import com.elvalia.crossstitch.view.ScaleCardView;
import com.elvalia.ratelib.AppiraterBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the click, subscription, billing, purchase-dialog, touch-intercept and
 * purchase-option listener, so it passes this to every dialog and to BillingManager.
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener,
        SubscriptionDialog.SubscriptionListener, BillingManager.PurchaseListener,
        PurchaseDialog.DismissListener, InterceptCoordinatorLayout.InterceptListener, OnPurchaseListener {
    /**
     * Static so they survive recreation; each dialog flag is set true once its dialog is shown and
     * cleared in that dialog's dismiss listener, and message 82 reads them to decide what to
     * reopen. destroyed is set in onDestroy and read by the next onResume.
     */
    public static boolean rateDialogPending = false, shareDialogPending = false, infoDialogPending = false,
            buyDialogPending = false, unlockDialogPending = false, destroyed = false;
    /**
     * Index into works of the item whose share dialog is open; openGroupItem sets it and message
     * 82 uses it to rebuild that dialog.
     */
    public static int clickedPosition;
    /**
     * Three states: null for a fresh launch (initData sets false and the intro plays), true for a
     * recreated instance (no animation, dialogs reopened). finish and message 132 reset it to null
     * so the next launch animates again.
     */
    private static Boolean introReady;

    /**
     * animating blocks item and footer clicks, finish and touches (through shouldIntercept) while
     * a transition runs. unlockPending tells onDialogDismissed whether to replay the purchase
     * animation. introShown makes onWindowFocusChanged act only on the first focus gain.
     */
    private boolean introShown = false, animating = false, unlockPending = false, needsRefresh = false, needsSync = false;
    private View appBar, animatorView, maskView, footer;
    private TextView nameText, priceText, pictureNumText;
    private List<Design> works;
    private Group2 group;
    private StaggeredGridLayoutManager layoutManager;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView coverImage, animatorImage;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ImageLoader imageLoader;
    private BroadcastReceiver downloadReceiver, groupWorkReceiver;
    private PurchaseDialog purchaseHelper;
    /**
     * Given explicit bounds in initData because setCompoundDrawables draws a drawable with
     * whatever bounds it already has.
     */
    private Drawable iconSmall, iconMedium, iconLarge;
    /**
     * itemSize is the cell width derived in initData; pendingSavePosition holds the work to export
     * once the storage permission result comes back.
     */
    private int pendingSavePosition, itemSize, spacing, spanCount;
    /**
     * True only while a fling is settling; bind skips starting image loads then, and the idle
     * state rebinds everything.
     */
    private boolean scrolling;
    /**
     * Handles two messages: 82 reopens dialogs after recreation and 132 ends the exit transition.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // reopen the dialogs that were showing before the activity was recreated
                case 82:
                    // The rate prompt is not rebuilt here; AppiraterBase.appLaunched is asked to
                    // show it again.
                    if (rateDialogPending) {
                        AppiraterBase.appLaunched(GroupActivity.this);
                    }

                    // Rebuilds the share dialog exactly as openGroupItem does, but with the static
                    // clickedPosition, since the position argument is gone after recreation.
                    if (shareDialogPending) {
                        RateShareDialog rateDialog = new RateShareDialog(GroupActivity.this, false, false);
                        final AlertDialog alertDialog = rateDialog.show();
                        rateDialog.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.pos) {
                                    Intent intent = new Intent(GroupActivity.this, CrossStitchActivity.class);
                                    intent.putExtra("id", works.get(clickedPosition).getId());
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                                }

                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                shareDialogPending = false;
                            }
                        });
                        // Set again after showing, so a further recreation reopens it; the dismiss
                        // listener clears it.
                        shareDialogPending = true;
                    }

                    // Rebuilds the group info dialog with the same fields onClick uses, with this
                    // as purchase listener so its buttons reach onPayWithCoins, onAddCoins and
                    // onSubscribe.
                    if (infoDialogPending) {
                        GroupInfoDialog dialog = new GroupInfoDialog(GroupActivity.this);
                        dialog.setPictureCount(group.getSize());
                        dialog.setPrice(group.getPrice());
                        dialog.setImageUrl(group.getCover());
                        dialog.setCategoryName(group.getName());
                        dialog.setPurchaseListener(GroupActivity.this);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                infoDialogPending = false;
                            }
                        });
                        dialog.show();
                        infoDialogPending = true;
                    }

                    if (buyDialogPending || unlockDialogPending) {
                        // Restores the purchase-animation intent as well. onDialogDismissed reads
                        // unlockPending when the coin dialog closes.
                        unlockPending = unlockDialogPending;
                        // unregister() is called on the old PurchaseDialog before the field is
                        // overwritten, as onDestroy does for the current one.
                        if (purchaseHelper != null) {
                            purchaseHelper.unregister();
                        }
                        // A fresh PurchaseDialog whose dismissal calls back onDialogDismissed on
                        // this instance.
                        purchaseHelper = new PurchaseDialog(GroupActivity.this);
                        purchaseHelper.setListener(GroupActivity.this);
                        // Portrait uses the list-style coin dialog and landscape the grid one;
                        // both clear both coin flags on dismiss.
                        if (portrait) {
                            new PurchaseCoinsDialog(GroupActivity.this, purchaseHelper).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    buyDialogPending = false;
                                    unlockDialogPending = false;
                                }
                            });
                        } else {
                            new PurchaseCoinsGridDialog(GroupActivity.this, purchaseHelper).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    buyDialogPending = false;
                                    unlockDialogPending = false;
                                }
                            });
                        }
                    }
                    break;
                // finish once the exit animation is done
                case 132:
                    // Calls super.finish directly; the overridden finish would start the exit
                    // animation again.
                    finishWithoutAnimation();
                    introReady = null;
                    break;
            }
        }
    };

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        coverImage = (ImageView) findViewById(R.id.img);
        ((CategoryImageView) coverImage).setPortrait(portrait);
        animatorImage = (ImageView) findViewById(R.id.animator_img);
        appBar = findViewById(R.id.appbar);
        priceText = (TextView) findViewById(R.id.price_text);
        nameText = (TextView) findViewById(R.id.name_text);
        pictureNumText = (TextView) findViewById(R.id.picture_num);
        maskView = findViewById(R.id.mask);
        animatorView = findViewById(R.id.animator_view);
        footer = findViewById(R.id.footer);
    }

    @Override
    protected void initData() {
        // Size icons used by bind, chosen by stitch count.
        iconSmall = getResources().getDrawable(R.drawable.ic_s);
        iconMedium = getResources().getDrawable(R.drawable.ic_mid);
        iconLarge = getResources().getDrawable(R.drawable.ic_l);
        iconSmall.setBounds(0, 0, iconSmall.getIntrinsicWidth(), iconSmall.getIntrinsicHeight());
        iconMedium.setBounds(0, 0, iconMedium.getIntrinsicWidth(), iconMedium.getIntrinsicHeight());
        iconLarge.setBounds(0, 0, iconLarge.getIntrinsicWidth(), iconLarge.getIntrinsicHeight());

        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
        // The expanded title is centred on the cover; its bottom margin is set to the toolbar
        // height once the intro ends or focus arrives.
        collapsingToolbar.setExpandedTitleGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        spacing = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Two columns in portrait, three in landscape; the intro animation reads the first two
        // span positions, so there must be at least two.
        if (portrait) {
            spanCount = 2;
        } else {
            spanCount = 3;
        }
        // Removes outer spacing, splits by column count and removes per-cell spacing. Example:
        // width 1080, spacing 4, portrait: (1080 - 8) / 2 - 8 = 528.
        itemSize = (screenSize.x - 2 * spacing) / spanCount - 2 * spacing;

        // A missing extra gives id 0; when no group is found the activity closes without animation
        // and the rest of setup is skipped.
        long id = getIntent().getLongExtra("id", 0);
        group = new GroupRepository().getGroup(id);
        if (group == null) {
            finishWithoutAnimation();
            return;
        }
        pictureNumText.setText(String.format(getString(R.string.pictures), group.getSize()));
        // Enabled 1 means unlocked, so the footer is removed; otherwise it stays invisible until
        // the intro or focus handler shows it for users who are not subscribed.
        if (group.getEnabled() == 1) {
            footer.setVisibility(View.GONE);
        } else {
            footer.setVisibility(View.INVISIBLE);
            // The buy button goes to onClick, which opens the group info dialog.
            footer.findViewById(R.id.buy).setOnClickListener(this);
            priceText.setText(String.valueOf(group.getPrice()));
            nameText.setText(String.format(getString(R.string.category), group.getName()));
        }
        collapsingToolbar.setTitle(group.getName());
        // Works are loaded, then sorted and trimmed in place by sortAndLimit.
        works = new WorkRepository().listWorksOfGroup(id);
        works = sortAndLimit(group, works);
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads the works field on every call, so replacing the list in
        // downloadReceiver takes effect after notifyDataSetChanged.
        adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return works.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new GroupItemHolder(getLayoutInflater().inflate(R.layout.layout_imageview, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((GroupItemHolder) holder).bind(position);
            }

        };
        recyclerView.setAdapter(adapter);
        // Adapter positions up to and including spanCount get double top spacing, later ones
        // single; only the last item gets double bottom spacing. Example with spanCount 2:
        // positions 0, 1 and 2 get 2 * spacing on top, position 3 gets spacing.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position > spanCount) {
                    outRect.top = spacing;
                } else {
                    outRect.top = spacing * 2;
                }
                if (position != works.size() - 1) {
                    outRect.bottom = spacing;
                } else {
                    outRect.bottom = spacing * 2;
                }
                outRect.left = spacing;
                outRect.right = spacing;
            }
        });
        // SETTLING marks a fling; DRAGGING or IDLE clears it, and IDLE rebinds all cells so those
        // skipped during the fling start loading their images.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    scrolling = true;
                } else {
                    scrolling = false;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        imageLoader = ImageLoader.getInstance();
        if (group.getCover().startsWith("gs://")) {
            registerGroupReceiver();
        } else {
            imageLoader.display(group.getCover(), coverImage);
            imageLoader.display(group.getCover(), animatorImage);
        }

        // A fresh launch requests downloads and marks animating until the intro ends; a recreated
        // instance reopens its dialogs after 500 ms instead.
        if (introReady == null) {
            introReady = false;
            queueDownloads();
            animating = true;
        } else {
            handler.sendEmptyMessageDelayed(82, 500);
            introReady = true;
        }
        ((InterceptCoordinatorLayout) findViewById(R.id.main_content)).setListener(this);
    }

    private void queueDownloads() {
        ArrayList<Long[]> downloads = new ArrayList<>();
        for (int i = 0; i < works.size(); i++) {
            Design g = works.get(i);
            if (g.getFillBitmap() == null) {
                if (g.getSrcBitmap().startsWith("gs://")) {
                    downloads.add(new Long[]{Long.parseLong(g.getSrcBitmap().substring(5)), g.getId()});
                }
                if (g.getPixelsBitmap().startsWith("gs://")) {
                    downloads.add(new Long[]{Long.parseLong(g.getPixelsBitmap().substring(5)), g.getId()});
                }
            }
        }
        // Nothing is broadcast when every work is local or already started.
        if (downloads.size() > 0) {
            Intent downloadIntent = new Intent();
            downloadIntent.setAction("com.elvalia.crossstitch.download_task_action");
            // ArrayList of Long[] is Serializable, so the list travels as one extra.
            downloadIntent.putExtra("ids", downloads);
            sendBroadcast(downloadIntent);
        }
    }

    /**
     * Registers the update receiver once; onDestroy unregisters it. A work update replaces the
     * first matching entry with a fresh copy from WorkRepository and redraws only that cell. A
     * cover update applies only when the id is this group's, reloading the group and showing its
     * cover.
     */
    public void registerGroupReceiver() {
        if (groupWorkReceiver == null) {
            groupWorkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isCover = intent.getBooleanExtra("cover", false);
                    long id = intent.getLongExtra("id", 0);
                    if (!isCover) {
                        for (int i = 0; i < works.size(); i++) {
                            if (works.get(i).getId() == id) {
                                Design c = new WorkRepository().getWork(id);
                                works.set(i, c);
                                adapter.notifyItemChanged(i);
                                return;
                            }
                        }
                    } else {
                        if (group.getId() == id) {
                            Group2 g = new GroupRepository().getGroup(id);
                            group = g;
                            imageLoader.display(group.getCover(), coverImage);
                            imageLoader.display(group.getCover(), animatorImage);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvalia.crossstitch.group_work_update_action");
            registerReceiver(groupWorkReceiver, filter);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseHelper != null) {
            purchaseHelper.unregister();
        }
        BillingManager.getInstance().removeListener(this);
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
            }
            downloadReceiver = null;
        }
        if (groupWorkReceiver != null) {
            try {
                unregisterReceiver(groupWorkReceiver);
            } catch (Exception e) {
            }
            groupWorkReceiver = null;
        }
        destroyed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !introShown) {
            if (introReady == null || !introReady) {
                animateTransition(true);
                introShown = true;
            } else {
                if (group.getEnabled() != 1 && !AppSettings.isSubscribed) {
                    footer.setVisibility(View.VISIBLE);
                }
                appBar.setVisibility(View.VISIBLE);
                toolbar.setAlpha(1);
                pictureNumText.setAlpha(1);
                collapsingToolbar.setExpandedTitleColor(Color.WHITE);
                // measure(0, 0) uses an unspecified spec, giving the toolbar a measured height
                // before layout; that height becomes the title's bottom margin and the picture
                // count's top padding, as at the end of the intro.
                toolbar.measure(0, 0);
                collapsingToolbar.setExpandedTitleMarginBottom(toolbar.getMeasuredHeight());
                pictureNumText.setPadding(0, toolbar.getMeasuredHeight(), 0, 0);
                recyclerView.setAlpha(1);
            }
        }
    }

    /**
     * percent runs from 1 to 0 on start and 0 to 1 on exit; at 1 the animator view matches the
     * source rectangle from the extras, at 0 it is full screen width and 16:9 tall. Example: width
     * 1080, w 500, h 300 gives xGap 580 and yGap 307.5; at percent 0.5 the view is 790 by 453 with
     * half the source margins. The mask fades to 0.4 and the grid to full opacity as percent
     * falls.
     */
    private void animateTransition(final boolean isStart) {
        animating = true;
        Intent extras = getIntent();
        final int t = extras.getIntExtra("top", 0);
        final int l = extras.getIntExtra("left", 0);
        final int w = extras.getIntExtra("width", 0);
        final int h = extras.getIntExtra("height", 0);
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        final float xGap, yGap;
        xGap = screenSize.x - w;
        yGap = screenSize.x * 9f / 16 - h;
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) animatorView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofFloat(isStart ? 1 : 0, isStart ? 0 : 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float percent = (float) valueAnimator.getAnimatedValue();
                layoutParams.leftMargin = (int) (l * percent);
                layoutParams.topMargin = (int) (t * percent);
                layoutParams.width = w + (int) (xGap * (1 - percent));
                layoutParams.height = h + (int) (yGap * (1 - percent));
                animatorView.requestLayout();
                maskView.setAlpha(0.4f * (1 - percent));
                recyclerView.setAlpha(1 - percent);
                // A locked group's footer slides below the screen by its own height as percent
                // nears 1.
                if (group.getEnabled() != 1) {
                    footer.setTranslationY(percent * footer.getHeight());
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animatorView.setVisibility(View.VISIBLE);
                if (group.getEnabled() != 1 && !AppSettings.isSubscribed) {
                    footer.setVisibility(View.VISIBLE);
                }
                // On start the visible grid children are moved down by the grid's height so they
                // begin off screen for their slide-in animators, and other screens are told via
                // broadcast that this one is covering them.
                if (isStart) {
                    int[] firstItems = layoutManager.findLastVisibleItemPositions(null);
                    // findLastVisibleItemPositions returns one position per span; the larger of
                    // the first two bounds the loop.
                    int lastItemIndex = Math.max(firstItems[0], firstItems[1]);
                    for (int i = 0; i <= lastItemIndex; i++) {
                        if (layoutManager.getChildAt(i) != null) {
                            layoutManager.getChildAt(i).setTranslationY(recyclerView.getHeight());
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.elvalia.crossstitch.translate_animator_action");
                    intent.putExtra("visible", false);
                    sendBroadcast(intent);
                } else {
                    // On exit the app bar is hidden at once so only the shrinking animator view
                    // stays.
                    appBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isStart) {
                    animatorView.setVisibility(View.INVISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    collapsingToolbar.setExpandedTitleMarginBottom(toolbar.getHeight());
                    pictureNumText.setPadding(0, toolbar.getHeight(), 0, 0);
                    // Only the intro clears animating; after the exit animating stays true, so
                    // repeated back presses do nothing while message 132 is pending.
                    animating = false;
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.elvalia.crossstitch.translate_animator_action");
                    intent.putExtra("visible", true);
                    sendBroadcast(intent);
                    animatorView.setVisibility(View.INVISIBLE);
                    // 50 ms after the visibility broadcast, message 132 finishes the activity
                    // without another animation.
                    handler.sendEmptyMessageDelayed(132, 50);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.setDuration(550);
        // The intro combines three parts: the main 550 ms resize, a slide-in per visible cell, and
        // a 200 ms fade of the toolbar and picture count that starts at 550 ms.
        if (isStart) {
            AnimatorSet set = new AnimatorSet();

            int[] firstItems = layoutManager.findLastVisibleItemPositions(null);
            int lastItemIndex = Math.max(firstItems[0], firstItems[1]);
            int offset = recyclerView.getHeight();
            for (int i = 0; i <= lastItemIndex; i++) {
                if (layoutManager.getChildAt(i) != null) {
                    ObjectAnimator animatorY = ObjectAnimator.ofFloat(layoutManager.getChildAt(i), "translationY", offset, 0);
                    animatorY.setInterpolator(new DecelerateInterpolator(2));
                    animatorY.setDuration(500);
                    // Each cell starts 40 ms after the previous one, from 400 ms on. Example:
                    // child 3 starts at 520 ms and ends at 1020 ms.
                    set.play(animatorY).after(400 + i * 40);
                }
            }
            ValueAnimator animator1 = ValueAnimator.ofFloat(0, 1);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    toolbar.setAlpha(value);
                    pictureNumText.setAlpha(value);
                    // The fade value goes into the top byte of a white colour. Example: value 0.5
                    // gives 127 << 24, so the colour is 0x7fffffff.
                    int alpha = (int) (value * 255) << 24;
                    collapsingToolbar.setExpandedTitleColor(0xffffff | alpha);
                }
            });
            animator1.setDuration(200);
            set.play(animator1).after(550);
            set.play(animator);
            set.start();
        } else {
            animator.start();
        }
    }

    private void finishWithoutAnimation() {
        // Bypasses the overridden finish and its exit animation.
        super.finish();
    }

    @Override
    public void finish() {
        // Ignored while a transition runs. A fresh launch finishes through the exit animation and
        // message 132; a recreated one finishes at once and resets introReady.
        if (!animating) {
            if (introReady == null || !introReady) {
                animateTransition(false);
            } else {
                super.finish();
                introReady = null;
            }
        }
    }

    /**
     * Left empty; the title goes on the collapsing toolbar in initData.
     */
    @Override
    protected void setupToolbarTitle() {

    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    /**
     * Sorts in place, ascending by pos, and breaks ties newest first by time. Only
     * when the list is longer than group.getSize() does it drop every item whose pos
     * equals its predecessor's. The loop walks backwards so removals don't shift unvisited
     * indices, and index 0 is never removed. Example: counts [0,0,5,5,7] with size 3 give [0,5,7].
     */
    private List<Design> sortAndLimit(Group2 group, List<Design> works) {
        Collections.sort(works, new Comparator<Design>() {
            @Override
            public int compare(Design work, Design t1) {
                int dx = work.getPos() - t1.getPos();
                if (dx == 0) {
                    dx = Long.compare(t1.getTime(), work.getTime());
                }
                return dx;
            }
        });
        int n = works.size();
        if (n > group.getSize()) {
            // Since equal pos values are sorted newest first, removing each later duplicate keeps
            // the newest work for every pos.
            for (int i = works.size() - 1; i > 0; i--) {
                if (works.get(i).getPos() == works.get(i - 1).getPos()) {
                    works.remove(i);
                }
            }
        }
        return works;
    }

    @Override
    public void onClick(View view) {
        // Serves the footer buy button and onBuyClicked, which passes null; the view is not read.
        if (!animating) {
            GroupInfoDialog dialog = new GroupInfoDialog(this);
            dialog.setPictureCount(group.getSize());
            dialog.setPrice(group.getPrice());
            dialog.setImageUrl(group.getCover());
            dialog.setCategoryName(group.getName());
            dialog.setPurchaseListener(this);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings.ratePending is reset before AppiraterBase.appLaunched runs, so that call happens once per
        // time the flag is set. The refresh dialog is shown only when neither rate condition
        // holds.
        if (Settings.ratePending || (rateDialogPending && destroyed)) {
            Settings.ratePending = false;
            AppiraterBase.appLaunched(this);
        } else {
            if (needsRefresh || needsSync) {
                new AnimatedDialog.Builder(this).show();
                needsSync = false;
                needsRefresh = false;
            }
        }
    }

    /**
     * If coins are short, the coin dialog opens with unlockPending set, so its dismissal can
     * replay the purchase. Otherwise the price is spent and the group is unlocked right away.
     * Equal coins and price count as enough here.
     */
    @Override
    public void onPayWithCoins() {
        // Example: price 50 with 40 coins opens the coin dialog; with 50 coins the group is
        // unlocked and 50 coins are spent.
        if (UserStats.getCoins() < group.getPrice()) {
            unlockPending = true;
            if (purchaseHelper != null) {
                purchaseHelper.unregister();
            }
            purchaseHelper = new PurchaseDialog(this);
            purchaseHelper.setListener(this);
            if (portrait) {
                new PurchaseCoinsDialog(this, purchaseHelper).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        unlockDialogPending = false;
                    }
                });
            } else {
                new PurchaseCoinsGridDialog(this, purchaseHelper).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        unlockDialogPending = false;
                    }
                });
            }
            // Set after showing, so a recreation reopens the coin dialog through message 82 with
            // unlockPending restored to true.
            unlockDialogPending = true;
        } else {
            // false marks a coin purchase, so markPurchased spends the price and enables the
            // group.
            markPurchased(false);
        }
    }

    /**
     * Opens the same coin dialog, but with unlockPending false, so its dismissal never plays
     * the purchase animation.
     */
    @Override
    public void onAddCoins() {
        unlockPending = false;
        if (purchaseHelper != null) {
            purchaseHelper.unregister();
        }
        purchaseHelper = new PurchaseDialog(this);
        purchaseHelper.setListener(this);
        if (portrait) {
            new PurchaseCoinsDialog(this, purchaseHelper).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    buyDialogPending = false;
                }
            });
        } else {
            new PurchaseCoinsGridDialog(this, purchaseHelper).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    buyDialogPending = false;
                }
            });
        }
        // Set after showing, so message 82 after recreation reopens this dialog with unlockPending
        // false.
        buyDialogPending = true;
    }

    @Override
    public void onFreeOption() {

    }

    @Override
    public void onSubscribe() {
        // && binds before ||, so the dialog shows when the portrait check passes in portrait or
        // the general check passes; otherwise SubscribeActivity opens and its result comes back
        // under request code 782.
        if (portrait && SubscriptionChecker.shouldShowDialogInPortrait(this) || SubscriptionChecker.shouldShowDialog(this)) {
            SubscriptionDialog dialog = new SubscriptionDialog(this);
            dialog.setListener(this);
            dialog.show();
        } else {
            startActivityForResult(new Intent(this, SubscribeActivity.class), 782);
            overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
        }
    }

    @Override
    public void onDialogDismissed(int i) {
        if (!animating) {
            final GroupInfoDialog dialog = new GroupInfoDialog(this);
            dialog.setPictureCount(group.getSize());
            dialog.setPrice(group.getPrice());
            dialog.setImageUrl(group.getCover());
            dialog.setCategoryName(group.getName());
            dialog.setPurchaseListener(this);
            dialog.show();
            // Plays only when an unlock was pending and coins now strictly exceed the price.
            // Example: price 50 plays with 60 coins but not with exactly 50. The 300 ms delay
            // follows the dialog being shown.
            if (unlockPending && UserStats.getCoins() > group.getPrice()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.playPurchaseAnimation();
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onMonthlyClick() {
        // Both plans start BillingManager's purchase flow with this activity as host and listener;
        // failures come back through onPurchaseError.
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_MONTHLY, this, false);
    }

    @Override
    public void onYearlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_YEARLY, this, false);
    }

    @Override
    public void onPurchaseError(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.sure, null);
        AlertDialog alertDialog = builder.show();
        // The positive button exists only after show, so its colour is set afterwards.
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.dialog_posi));
    }

    @Override
    public void onPurchaseSuccess(int type, String sku) {

    }

    /**
     * Reuses the footer's click path to open the info dialog for a locked group.
     */
    private void onBuyClicked() {
        onClick(null);
    }

    @Override
    public void onSubscriptionChanged(boolean isSubscribe, String sku) {
        // Persists the subscribe and vip flags only when a sku is given, the change is a
        // subscription, and AppSettings.isSubscribed is already true; any other change leaves the
        // flags as they are.
        if (sku != null && isSubscribe && AppSettings.isSubscribed) {
            PrefsUtil.putBoolean(this, "subscribe_user", AppSettings.isSubscribed);
            PrefsUtil.putBoolean(this, "vip_user", true);
            AppSettings.isVip = true;
        }
    }

    /**
     * A coin purchase spends the price, saves the group as enabled, enables its works and
     * broadcasts the group id; a subscription only hides the footer and changes no stored data.
     */
    private void markPurchased(boolean fromSubscription) {
        if (!fromSubscription) {
            UserStats.spendCoins(group.getPrice());
            group.setEnabled(1);
            new GroupRepository().updateGroup(group);
            new GroupRepository().enableWorksOfGroup(group.getId());
        }
        hideFooter();
        if (!fromSubscription) {
            Intent intent = new Intent();
            intent.setAction("com.elvalia.crossstitch.translate_animator_action");
            intent.putExtra("gid", group.getId());
            sendBroadcast(intent);
        }
    }

    private void hideFooter() {
        // Slides the footer down by its height over 200 ms, then GONE so it stops taking space.
        ObjectAnimator animator = ObjectAnimator.ofFloat(footer, "translationY", 0, footer.getHeight());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                footer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Starts the editor on this work with "new" set and the group id; "sub" is true while the
     * group is locked.
     */
    private void openCrossStitch(int position) {
        Intent intent = new Intent(GroupActivity.this, CrossStitchActivity.class);
        intent.putExtra("id", works.get(position).getId());
        intent.putExtra("new", true);
        intent.putExtra("g_id", group.getId());
        intent.putExtra("sub", group.getEnabled() != 1);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
    }

    /**
     * position is reassigned on every bind, so the click handlers always act on the work the cell
     * currently shows.
     */
    class GroupItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View moreButton, loadingView;
        private ImageView fillsImage, pictureImage, threadImage;
        private int position;
        private TextView sizeText;

        GroupItemHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.mask).setOnClickListener(this);
            moreButton = itemView.findViewById(R.id.more);
            moreButton.setOnClickListener(this);
            pictureImage = (ImageView) itemView.findViewById(R.id.img);
            fillsImage = (ImageView) itemView.findViewById(R.id.fills);
            threadImage = (ImageView) itemView.findViewById(R.id.picthread);
            loadingView = itemView.findViewById(R.id.loading);
            sizeText = (TextView) itemView.findViewById(R.id.size_text);
            // The pixel layer is always drawn at 20% opacity.
            pictureImage.setAlpha(0.2f);
        }

        @Override
        public void onClick(View view) {
            // Clicks during a transition are dropped.
            if (!animating) {
                switch (view.getId()) {
                    case R.id.more:
                        ScaleCardView popupLayout = (ScaleCardView) getLayoutInflater().inflate(R.layout.more_popup_layout, null);
                        // Share appears only for getFinished() == 1, the same value for which
                        // openGroupItem opens PublishActivity. Delete is always hidden here.
                        if (works.get(position).getFinished() != 1) {
                            popupLayout.findViewById(R.id.more_share).setVisibility(View.GONE);
                        } else {
                            popupLayout.findViewById(R.id.more_share).setVisibility(View.VISIBLE);
                        }
                        popupLayout.findViewById(R.id.more_delete).setVisibility(View.GONE);
                        // Focusable, and with outside touch plus a background drawable, a tap
                        // outside closes the popup; the animation style -1 asks for the platform
                        // default.
                        final PopupWindow popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                    case R.id.more_new:
                                        openCrossStitch(position);
                                        break;
                                    case R.id.more_save:
                                        saveToAlbum(position);
                                        break;
                                    case R.id.more_share:
                                        openGroupItem(position);
                                        break;
                                    case R.id.more_delete:
                                        break;
                                }
                                popupWindow.dismiss();
                            }
                        };
                        popupLayout.findViewById(R.id.more_new).setOnClickListener(listener);
                        popupLayout.findViewById(R.id.more_share).setOnClickListener(listener);
                        popupLayout.findViewById(R.id.more_save).setOnClickListener(listener);
                        popupLayout.findViewById(R.id.more_delete).setOnClickListener(listener);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setAnimationStyle(-1);
                        // Sums the tops of every ancestor up to and including the content root
                        // onto the view's bottom, giving its bottom edge relative to the content
                        // root's parent. The view must sit inside android.R.id.content, or the
                        // walk would run out of parents.
                        View rootView = findViewById(android.R.id.content);
                        int offset = view.getBottom();
                        View v = view;
                        while (v != rootView) {
                            v = (View) v.getParent();
                            offset += v.getTop();
                        }

                        Point screenSize = new Point();
                        getWindowManager().getDefaultDisplay().getSize(screenSize);
                        int gap = screenSize.y - offset;
                        // The popup is taken as four 48dp rows tall.
                        int popupHeight = 4 * getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
                        int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
                        // With room below, a y offset of minus the view's height puts the popup's
                        // top at the item's top; otherwise the popup is lifted by its own height.
                        if (gap > popupHeight) { // enough space below the item
                            if (screenSize.x - view.getRight() > popupWidth) {
                                popupWindow.showAsDropDown(view, 0, -view.getHeight());
                            } else {
                                popupWindow.showAsDropDown(view, 0, -view.getHeight());
                            }
                        } else {
                            // not enough space below, shift the popup up
                            if (screenSize.x - view.getRight() > popupWidth) {
                                popupWindow.showAsDropDown(view, 0, -popupHeight);
                            } else {
                                popupWindow.showAsDropDown(view, 0, -popupHeight);
                            }
                        }
                        break;
                    default:
                        // Unlocked or subscribed users open the work; others get the group info
                        // dialog through onBuyClicked.
                        if (group.getEnabled() == 1 || AppSettings.isSubscribed) {
                            if (works.get(position).getPixelsBitmap().startsWith("gs://")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                builder.setTitle(R.string.loading);
                                builder.setMessage(R.string.try_soon);
                                builder.setPositiveButton(R.string.ok, null);
                                AlertDialog alertDialog = builder.show();
                                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                button.setTextColor(getResources().getColor(R.color.dialog_posi));
                                return;
                            }
                            // Registered on the first open only; each update broadcast reloads and
                            // re-sorts the works and redraws the whole grid.
                            if (downloadReceiver == null) {
                                downloadReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        works = new WorkRepository().listWorksOfGroup(group.getId());
                                        works = sortAndLimit(group, works);
                                        adapter.notifyDataSetChanged();
                                    }
                                };
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("com.elvalia.crossstitch.group_update_action");
                                registerReceiver(downloadReceiver, filter);
                            }
                            Intent intent;
                            // firstTip is reset here, so the tips screen is shown in place of the
                            // editor only once.
                            if (Settings.firstTip) {
                                Settings.firstTip = false;
                                PrefsUtil.putBoolean(GroupActivity.this, "first_tip", false);
                                intent = new Intent(GroupActivity.this, TipsActivity.class);
                                intent.putExtra("first", true);
                            } else {
                                intent = new Intent(GroupActivity.this, CrossStitchActivity.class);
                            }
                            // The editor gets "sub" true when access comes from a subscription
                            // rather than an unlocked group.
                            intent.putExtra("sub", group.getEnabled() != 1);
                            intent.putExtra("id", works.get(position).getId());
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                        } else {
                            onBuyClicked();
                        }
                        break;
                }
            }
        }

        /**
         * Width is fixed. Height follows the work's height/width ratio, multiplied before the integer
         * division. Example: itemSize 528, spacing 4, width 100, height 150 gives 150*528/100 + 8 =
         * 800. A width of 0 gives a square cell and avoids dividing by zero.
         */
        void bind(int position) {
            this.position = position;
            Design work = works.get(position);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = itemSize + 2 * spacing;
            if (work.getWidth() == 0) {
                params.height = itemSize + 2 * spacing;
                sizeText.setVisibility(View.INVISIBLE);
            } else {
                params.height = work.getHeight() * itemSize / work.getWidth() + 2 * spacing;
                if (work.getFillBitmap() != null) {
                    sizeText.setVisibility(View.INVISIBLE);
                } else {
                    sizeText.setVisibility(View.VISIBLE);
                    sizeText.setText(String.format(Locale.US, "%1$d*%2$d", work.getWidth(), work.getHeight()));
                    int stitchCount = work.getWidth() * work.getHeight();
                    // Picks the size icon by width*height. Example: 100*150 = 15000 stitches uses the
                    // medium icon. Below 10000 is small, and 30000 or more is large.
                    if (stitchCount < 10000) {
                        sizeText.setCompoundDrawables(iconSmall, null, null, null);
                    } else if (stitchCount < 30000) {
                        sizeText.setCompoundDrawables(iconMedium, null, null, null);
                    } else {
                        sizeText.setCompoundDrawables(iconLarge, null, null, null);
                    }
                }
            }
            itemView.setLayoutParams(params);
            // A fill bitmap means the work was started: the more button and thread overlay show,
            // and cached fill and pixel images are set directly.
            if (work.getFillBitmap() != null) {
                moreButton.setVisibility(View.VISIBLE);
                threadImage.setVisibility(View.VISIBLE);
                Bitmap thumbnail = imageLoader.getBitmap(work.getFillBitmap());
                Bitmap image = imageLoader.getBitmap(work.getPixelsBitmap());
                if (thumbnail == null || image == null) {
                    // During a fling a missing image only shows the loading view; the idle rebind
                    // loads it.
                    if (scrolling) {
                        loadingView.setVisibility(View.VISIBLE);
                        fillsImage.setVisibility(View.INVISIBLE);
                        pictureImage.setVisibility(View.INVISIBLE);
                    } else {
                        loadingView.setVisibility(View.INVISIBLE);
                        fillsImage.setVisibility(View.VISIBLE);
                        pictureImage.setVisibility(View.VISIBLE);
                        if (thumbnail != null) {
                            fillsImage.setImageBitmap(thumbnail);
                        } else {
                            fillsImage.setImageDrawable(null);
                            // Fills are loaded at the cell's own size; the pixel image loads at
                            // the loader's default size.
                            imageLoader.displaySized(work.getFillBitmap(), fillsImage, params.width, params.height);
                        }
                        if (image != null) {
                            pictureImage.setImageBitmap(image);
                        } else {
                            pictureImage.setImageDrawable(null);
                            imageLoader.display(work.getPixelsBitmap(), pictureImage);
                        }
                    }
                } else {
                    loadingView.setVisibility(View.INVISIBLE);
                    fillsImage.setVisibility(View.VISIBLE);
                    pictureImage.setVisibility(View.VISIBLE);
                    fillsImage.setImageBitmap(thumbnail);
                    pictureImage.setImageBitmap(image);
                }
            } else {
                pictureImage.setVisibility(View.INVISIBLE);
                moreButton.setVisibility(View.INVISIBLE);
                threadImage.setVisibility(View.INVISIBLE);
                if (work.getSrcBitmap().startsWith("gs://")) {
                    fillsImage.setVisibility(View.INVISIBLE);
                } else {
                    Bitmap preview = imageLoader.getBitmap(work.getSrcBitmap());
                    if (preview != null) {
                        fillsImage.setVisibility(View.VISIBLE);
                        fillsImage.setImageBitmap(preview);
                    } else {
                        fillsImage.setVisibility(View.INVISIBLE);
                        if (!scrolling) {
                            imageLoader.display(work.getSrcBitmap(), fillsImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finished value 1 opens PublishActivity with uniqueId as "id" and the design id as "wid".
     * Otherwise the share dialog opens, and clickedPosition is saved so message 82 can rebuild it
     * after recreation.
     */
    private void openGroupItem(final int position) {
        Design g = works.get(position);
        if (g.getFinished() == 1) {
            Intent intent = new Intent(GroupActivity.this, PublishActivity.class);
            intent.putExtra("id", g.getUniqueId());
            intent.putExtra("wid", g.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
        } else {
            RateShareDialog rateDialog = new RateShareDialog(GroupActivity.this, false, false);
            // The click listener is attached after show; the positive button opens the editor on
            // this work, and any button closes the dialog.
            final AlertDialog alertDialog = rateDialog.show();
            rateDialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.pos) {
                        Intent intent = new Intent(GroupActivity.this, CrossStitchActivity.class);
                        intent.putExtra("id", works.get(position).getId());
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                    }
                    alertDialog.dismiss();
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    shareDialogPending = false;
                }
            });
            shareDialogPending = true;
            clickedPosition = position;
        }
    }

    private void saveToAlbum(int position) {
        // With the permission already held, the work is rendered, saved to the gallery and
        // confirmed; otherwise the position is kept for onRequestPermissionsResult.
        if (PermissionUtil.requestWriteStoragePermission(this)) {
            Bitmap bitmap = BitmapExporter.exportBitmap(this, works.get(position));
            FileUtils.saveBitmapToGallery(this, bitmap, true);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content), R.string.save_to_album, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(0xff2b262d);
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            pendingSavePosition = position;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 609:
                // An empty result array counts as denied and shows the storage permission toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Bitmap bitmap = BitmapExporter.exportBitmap(this, works.get(pendingSavePosition));
                    FileUtils.saveBitmapToGallery(this, bitmap, true);
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content), R.string.save_to_album, Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(0xff2b262d);
                    TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    Toast.makeText(this, R.string.permission_storage, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 782:
                // data can be null when SubscribeActivity returns without a result; only a "sub"
                // flag of true hides the footer, with no coins spent.
                if (data != null && data.getBooleanExtra("sub", false)) {
                    markPurchased(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean shouldIntercept() {
        return animating;
    }
}
