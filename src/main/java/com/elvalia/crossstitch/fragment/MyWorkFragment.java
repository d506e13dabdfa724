/*
 * Shows the user's saved cross-stitch designs in a staggered grid and lets each one be opened,
 * restarted, shared, saved to the gallery or deleted. onViewCreated loads the list from
 * WorkRepository, sizes every cell from the column width and the design's aspect ratio, and wires
 * a scroll listener that holds back bitmap loading during fast flings. A broadcast only sets a
 * flag, and the list is reloaded on the next onResume. Static flags, also visible to other
 * classes, carry rate/share dialog state across resumes. The receiver registered in onViewCreated
 * is unregistered in onDestroyView, so the two must stay paired.
 */
package com.elvalia.crossstitch.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.BaseActivity;
import com.elvalia.crossstitch.activity.CrossStitchActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.PublishActivity;
import com.elvalia.crossstitch.activity.SubscribeActivity;
import com.elvalia.crossstitch.dao.GroupWorkDao;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.GroupWork;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.dialog.RateShareDialog;
import com.elvalia.crossstitch.dialog.SubscriptionDialog;
import com.elvalia.crossstitch.repository.CrossStitchRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.BitmapExporter;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PermissionUtil;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.SubscriptionChecker;
import com.elvalia.crossstitch.view.ScaleCardView;
import com.elvalia.ratelib.AppiraterBase;

import java.io.File;
import java.util.List;

/**
 * Receives the subscription dialog's plan choices and starts the purchase flow with itself as the
 * purchase listener. onDestroyView removes it from BillingManager again.
 */
public class MyWorkFragment extends Fragment implements SubscriptionDialog.SubscriptionListener, BillingManager.PurchaseListener {
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Backs the adapter. Holder positions index straight into it, onResume replaces it after a
     * broadcast, and deleteWork removes items from it.
     */
    private List<Design> works;
    private ImageLoader bitmapLoader;
    /**
     * True only while a fling is settling. Together with isScrollSlow it decides whether bind
     * shows the loading placeholder instead of starting bitmap loads.
     */
    private boolean isScrolling = false;
    private boolean needsRefresh = false;
    /**
     * Margin in pixels applied on each side of a cell, both by the item decoration and inside the
     * cell size.
     */
    private int itemSpacing;
    /**
     * Image width of one column, excluding the margins on both sides.
     */
    private int itemWidth;
    private int spanCount;
    private View emptyView;
    private BroadcastReceiver updateReceiver;
    /**
     * True when the last scroll step moved less than 100 pixels vertically.
     */
    private boolean isScrollSlow;

    /**
     * Index into works that shareWork records. onResume reads it to open the matching design from
     * a reopened rate/share dialog.
     */
    public static int selectedPosition;
    /**
     * This class only reads purchaseFlag and hasPendingDialog. When both are true, every onResume
     * calls the rate prompt.
     */
    public static boolean purchaseFlag = false;
    /**
     * Set when a rate/share dialog opens and cleared by that dialog's dismiss listener.
     */
    public static boolean isDialogShowing = false;
    public static boolean hasPendingDialog = false;
    /**
     * When either one is set, the next onResume shows the animated dialog and clears both, unless
     * the rate prompt branch runs first.
     */
    private boolean pendingRate = false;
    private boolean pendingReview = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_mywork_layout, null);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycle_view);
        emptyView = layout.findViewById(R.id.no_stitch);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        itemSpacing = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        // Small screens get two columns, all others get three.
        if (((BaseActivity) getActivity()).isSmallScreen()) {
            spanCount = 2;
        } else {
            spanCount = 3;
        }
        // Splits the screen width, less two outer margins, into columns, then removes each cell's
        // own two margins. Integer division truncates. For example, width 1080 and spacing 4 give
        // (1080 - 8) / 3 = 357, then 357 - 8 = 349.
        itemWidth = ((point.x - itemSpacing * 2) / spanCount) - (itemSpacing * 2);
        // The empty view is only hidden here when designs exist. Only deleteWork makes it visible
        // again.
        works = new WorkRepository().listMyWorks();
        if (works.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        }
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // createHolder always returns a WorkViewHolder, which is what makes the cast in
        // onBindViewHolder hold.
        adapter = new RecyclerView.Adapter() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindHolder((WorkViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            public WorkViewHolder createHolder(ViewGroup parent, int viewType) {
                return new WorkViewHolder(
                        getLayoutInflater().inflate(R.layout.layout_imageview, parent, false));
            }

            public void bindHolder(WorkViewHolder holder, int position) {
                holder.bind(position);
            }

            @Override
            public int getItemCount() {
                return works.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // The first spanCount adapter positions get a double top margin and the last position gets
        // a double bottom margin, so the grid's outer edges match the doubled side padding. A view
        // that is being removed reports position -1 and so gets the double top margin.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int p = recyclerView.getChildAdapterPosition(view);
                if (p >= spanCount) {
                    outRect.top = itemSpacing;
                } else {
                    outRect.top = itemSpacing * 2;
                }
                if (p != works.size() - 1) {
                    outRect.bottom = itemSpacing;
                } else {
                    outRect.bottom = itemSpacing * 2;
                }
                outRect.left = itemSpacing;
                outRect.right = itemSpacing;
            }
        });
        bitmapLoader = ImageLoader.getInstance();
        // Dragging or going idle clears isScrolling. Going idle also rebinds every cell, so cells
        // left on the loading placeholder during a fling request their bitmaps.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                isScrollSlow = Math.abs(dy) < 100;
            }
        });
        // Only marks the list stale. The actual reload happens in onResume.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needsRefresh = true;
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalia.crossstitch.update_mywork_action");
        // Registered on the context each time the view is created. onDestroyView unregisters it.
        getContext().registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * One grid cell. Taps on the whole cell and on its "more" button both go to onClick, which
     * tells them apart by view id.
     */
    class WorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumbView;
        private ImageView fillsView;
        private View loadingView;
        private ImageView threadView;
        /**
         * Adapter position stored by bind and used by every click handler to look up the design.
         */
        private int position;

        public WorkViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.more).setOnClickListener(this);
            thumbView = (ImageView) itemView.findViewById(R.id.img);
            // The pixels thumbnail is always drawn at 20% opacity.
            thumbView.setAlpha(0.2f);
            fillsView = (ImageView) itemView.findViewById(R.id.fills);
            loadingView = itemView.findViewById(R.id.loading);
            threadView = (ImageView) itemView.findViewById(R.id.picthread);
        }

        public void bind(int position) {
            this.position = position;
            Design work = works.get(position);
            // change image view size
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            // Cells without layout params get new ones before the size is set.
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(lp);
            }
            lp.width = itemWidth + itemSpacing * 2;
            // Height keeps the design's height-to-width ratio at the fixed column width. Multiplying
            // before dividing keeps integer precision, and a width of 0 throws ArithmeticException.
            // For example, height 300, width 200, itemWidth 349 and spacing 4 give 300*349/200 = 523,
            // plus 8, so 531.
            lp.height = (work.getHeight() * itemWidth / work.getWidth()) + itemSpacing * 2;
            itemView.setLayoutParams(lp);
            // An enable value of 2 without a subscription marks a locked item. The same test hides
            // menu entries, changes the popup height and redirects a tap to the subscription
            // screens.
            if (work.getEnable() == 2 && !AppSettings.isSubscribed) {
                threadView.setImageResource(R.drawable.ic_diamond_thread);
            } else {
                threadView.setImageResource(R.drawable.ic_picthread);
            }
            // Both bitmaps are first asked from the loader. If both come back, they are shown at
            // once. During a fast fling the cell shows the loading view. Otherwise each missing
            // bitmap is cleared and requested asynchronously.
            Bitmap fillsBmp = bitmapLoader.getBitmap(work.getFillBitmap());
            Bitmap thumbBmp = bitmapLoader.getBitmap(work.getPixelsBitmap());
            if (fillsBmp != null && thumbBmp != null) {
                loadingView.setVisibility(View.INVISIBLE);
                fillsView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.VISIBLE);
                fillsView.setImageBitmap(fillsBmp);
                thumbView.setImageBitmap(thumbBmp);
            } else if (isScrolling && !isScrollSlow) {
                loadingView.setVisibility(View.VISIBLE);
                fillsView.setVisibility(View.INVISIBLE);
                thumbView.setVisibility(View.INVISIBLE);
            } else {
                loadingView.setVisibility(View.INVISIBLE);
                fillsView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.VISIBLE);
                if (fillsBmp != null) {
                    fillsView.setImageBitmap(fillsBmp);
                } else {
                    fillsView.setImageDrawable(null);
                    // The fill image is requested at the cell's pixel size. The thumbnail below is
                    // requested without a size.
                    bitmapLoader.displaySized(work.getFillBitmap(), fillsView, lp.width, lp.height);
                }
                if (thumbBmp != null) {
                    thumbView.setImageBitmap(thumbBmp);
                } else {
                    thumbView.setImageDrawable(null);
                    bitmapLoader.display(work.getPixelsBitmap(), thumbView);
                }
            }
        }

        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.more:
                    // A new popup view is inflated on each tap. Locked designs lose the restart
                    // and share entries.
                    final ScaleCardView contentView =
                            (ScaleCardView) View.inflate(getContext(), R.layout.more_popup_layout, null);
                    if (works.get(position).getEnable() == 2 && !AppSettings.isSubscribed) {
                        contentView.findViewById(R.id.more_new).setVisibility(View.GONE);
                        contentView.findViewById(R.id.more_share).setVisibility(View.GONE);
                    }
                    // Share visibility depends only on finished. This runs after the locked-item
                    // check, so for those items it replaces the hiding done above.
                    if (works.get(position).getFinished() != 1) {
                        contentView.findViewById(R.id.more_share).setVisibility(View.GONE);
                    } else {
                        contentView.findViewById(R.id.more_share).setVisibility(View.VISIBLE);
                    }
                    // The last argument makes the popup focusable.
                    final PopupWindow popup = new PopupWindow(
                            contentView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            true);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.more_new:
                                    openWork(position);
                                    break;
                                case R.id.more_share:
                                    shareWork(position);
                                    break;
                                case R.id.more_save:
                                    saveToAlbum(position);
                                    break;
                                case R.id.more_delete:
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setTitle(R.string.delete_title);
                                    dialog.setMessage(R.string.delete_msg);
                                    dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteWork(position);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setNegativeButton(R.string.cancel, null);
                                    AlertDialog alert = dialog.show();
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                            getResources().getColor(R.color.dialog_posi));
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                            getResources().getColor(R.color.black));
                                    break;
                            }
                            popup.dismiss();
                        }
                    };
                    contentView.findViewById(R.id.more_new).setOnClickListener(listener);
                    contentView.findViewById(R.id.more_share).setOnClickListener(listener);
                    contentView.findViewById(R.id.more_save).setOnClickListener(listener);
                    contentView.findViewById(R.id.more_delete).setOnClickListener(listener);
                    // The non-null background drawable is what lets outside touches dismiss the
                    // popup.
                    popup.setOutsideTouchable(true);
                    popup.setBackgroundDrawable(new BitmapDrawable());

                    // Adds up the tops of every parent from the button up to the content view,
                    // which gives the button's bottom in content coordinates. The loop relies on v
                    // being inside the content view. For example, a button bottom of 40 in a cell
                    // at top 600 in a list at top 0 gives y = 640.
                    final View content = getActivity().findViewById(android.R.id.content);
                    int y = v.getBottom();
                    View tmp = v;
                    while (tmp != content) {
                        tmp = (View) tmp.getParent();
                        y += tmp.getTop();
                    }
                    Point point = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getSize(point);
                    // Room left below the button, measured against the full display height.
                    int dy = point.y - y;
                    // Estimates the popup height as one 48dp row per item. Locked designs count 2
                    // + 1 rows, others 4 + 1. For example, at 3x density that is 144 * 5 = 720
                    // pixels, so with y = 1700 on a 1920-pixel display, dy = 220 and the popup
                    // opens upward.
                    int itemHeight = getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
                    int items = works.get(position).getEnable() == 2 && !AppSettings.isSubscribed ? 2 + 1 : 4 + 1;
                    int popHeight = itemHeight * items;
                    int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
                    // Both width branches make the same call, so placement depends only on dy. An
                    // offset of -v.getHeight() puts the popup's top level with the button's top.
                    // An offset of -popHeight lifts it by the estimated height.
                    if (dy > popHeight) {
                        if ((point.x - itemView.getRight()) > popupWidth) {
                            popup.showAsDropDown(v, 0, -v.getHeight());
                        } else {
                            popup.showAsDropDown(v, 0, -v.getHeight());
                        }
                    } else {
                        // show up
                        if ((point.x - itemView.getRight()) > popupWidth) {
                            popup.showAsDropDown(v, 0, -popHeight);
                        } else {
                            popup.showAsDropDown(v, 0, -popHeight);
                        }
                    }
                    break;
                default:
                    // Locked designs never open the stitch screen from a tap. Because && binds
                    // tighter than ||, the dialog shows either when the portrait check passes on a
                    // small screen or when the general check passes. Otherwise the full
                    // subscription screen opens.
                    if (works.get(position).getEnable() == 2 && !AppSettings.isSubscribed) {
                        if (((BaseActivity) getActivity()).isSmallScreen()
                                && SubscriptionChecker.shouldShowDialogInPortrait(getContext())
                                || SubscriptionChecker.shouldShowDialog(getContext())) {
                            SubscriptionDialog dialog = new SubscriptionDialog(getContext());
                            dialog.setListener(asListener());
                            dialog.show();
                        } else {
                            intent = new Intent(getContext(), SubscribeActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                        }
                        break;
                    }
                    // Unlocked designs open the stitch screen for this row's id.
                    intent = new Intent(getContext(), CrossStitchActivity.class);
                    intent.putExtra("id", works.get(position).getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // works is null until onViewCreated has run, so a reload is only attempted after the view
        // exists and a broadcast has arrived.
        if (works != null && needsRefresh) {
            works = new WorkRepository().listMyWorks();
            adapter.notifyDataSetChanged();
            needsRefresh = false;
            if (works.size() > 0) {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
        // Settings.ratePending is consumed once. purchaseFlag and hasPendingDialog are not reset here,
        // so they trigger the rate dialog on every resume while both stay set.
        if (Settings.ratePending || (purchaseFlag && hasPendingDialog)) {
            Settings.ratePending = false;
            AppiraterBase.appLaunched(getActivity());
        } else if (pendingRate || pendingReview) {
            new AnimatedDialog.Builder(getContext()).show();
            pendingReview = false;
            pendingRate = false;
        }
        // Reopens a rate/share dialog on resume. Its positive button opens the design recorded in
        // selectedPosition. The dismiss listener clears isDialogShowing, and the flag is set again
        // right after the dialog is shown.
        if (isDialogShowing && hasPendingDialog) {
            RateShareDialog dialog1 = new RateShareDialog(getContext(),false, false);
            final AlertDialog dialog = dialog1.show();
            dialog1.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId()==R.id.pos) {
                        final Intent intent = new Intent(getContext(), CrossStitchActivity.class);
                        intent.putExtra("id", works.get(selectedPosition).getId());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);

                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogShowing = false;
                }
            });
            isDialogShowing = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the listener passed to launchPurchaseFlow and the receiver registered in
        // onViewCreated.
        BillingManager.getInstance().removeListener(this);
        // Registered again when the view is created again.
        getContext().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onMonthlyClick() {
        // Both plan callbacks pass this fragment as the purchase listener, so errors and
        // subscription changes come back to the methods below.
        BillingManager.getInstance().launchPurchaseFlow(getActivity(),
                BillingManager.SUBSCRIPTION_MONTHLY, this,false);
    }

    @Override
    public void onYearlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(getActivity(),
                BillingManager.SUBSCRIPTION_YEARLY, this,false);
    }

    @Override
    public void onPurchaseError(int resId) {
        // Shows the error message resource with a single confirm button tinted with the dialog
        // color.
        new AlertDialog.Builder(getActivity())
                .setMessage(resId)
                .setPositiveButton(R.string.sure, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.dialog_posi));
    }

    @Override
    public void onPurchaseSuccess(int coins, String sku) {
    }

    @Override
    public void onSubscriptionChanged(boolean newStatus, String sku) {
        // Callbacks without a SKU are ignored. The VIP marker is saved and set only when the new
        // status and the global subscription flag are both true. Nothing here clears it.
        if (sku != null) {
            if (newStatus && AppSettings.isSubscribed) {
                PrefsUtil.putBoolean(getContext(), "vip_user", true);
                AppSettings.isVip = true;
            }
        }
    }

    /**
     * Rebinds the current list without reloading it from the repository.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private SubscriptionDialog.SubscriptionListener asListener() {
        return this;
    }

    /**
     * Items with a source picture drop their position data, cross-stitch and fill bitmap. The row
     * itself is removed only if other rows share its uniqueId. Otherwise it is kept, reset and tagged "share_link".
     */
    private void deleteWork(int position) {
        Design work = works.get(position);
        WorkRepository workRepository = new WorkRepository();
        CrossStitchRepository crossStitchRepository = new CrossStitchRepository();
        // For designs with a source picture, the saved position file, the cross-stitch record and
        // the fill file are removed first. The fill path must be non-null, because new File(null)
        // throws NullPointerException.
        if (work.getSrcBitmap() != null) {
            if (work.getPositionData() != null) {
                new File(work.getPositionData()).delete();
                work.setPositionData(null);
            }
            if (work.getCrossStitchId() != null) {
                crossStitchRepository.deleteCrossStitch(work.getCrossStitchId());
                work.setCrossStitchId(null);
            }
            new File(work.getFillBitmap()).delete();
            work.setFillBitmap(null);

            // The lookup still counts this row, so a size above 1 means other rows share the
            // uniqueId. For example, two rows sharing it give size 2 and this row is deleted,
            // while a lone row gives size 1 and is reset.
            if (workRepository.listWorksByUniqueId(work.getUniqueId()).size() > 1) {
                workRepository.deleteWork(work);
            } else {
                work.setFillBitmap(null);
                work.setPositionData(null);
                work.setMilliseconds(0L);
                work.setTime(0L);
                work.setFinished(0);
                // Same tag that openWork gives to the fresh copies it creates.
                work.setFileBaseData("share_link");
                workRepository.updateWork(work);
            }
        } else {
            if (work.getPositionData() != null) {
                new File(work.getPositionData()).delete();
            }
            if (work.getCrossStitchId() != null) {
                crossStitchRepository.deleteCrossStitch(work.getCrossStitchId());
            }
            new File(work.getFillBitmap()).delete();
            // The pixels bitmap is shared by rows with the same uniqueId. It is
            // removed only with the last such row.
            if (workRepository.listWorksByUniqueId(work.getUniqueId()).size() == 1) {
                new File(work.getPixelsBitmap()).delete();
            }
            workRepository.deleteWorkById(work.getId());
        }
        // Removes the item from the list. The full rebind that follows also refreshes the
        // positions stored in every holder.
        works.remove(position);
        adapter.notifyItemChanged(position);
        adapter.notifyDataSetChanged();

        // Shows the empty view again once the last design is gone.
        if (works.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void openWork(int position) {
        Design work = works.get(position);
        // Finds the group link with the lowest groupId for this design. limit(1) keeps unique() to
        // at most one row, and with no link it returns null.
        GroupWork groupWork = CrossStitchApplication.getInstance()
                .getDaoSession().getGroupWorkDao()
                .queryBuilder()
                .where(GroupWorkDao.Properties.workId.eq(work.getId()))
                .orderAsc(GroupWorkDao.Properties.groupId)
                .limit(1)
                .unique();
        // An item with a source picture and a group link reopens that group as new. Otherwise a
        // fresh Design copies the size, colors and pixels bitmap and opens as an import.
        if (work.getSrcBitmap() != null && groupWork != null) {
            long groupId = groupWork.getGroupId();
            Intent intent = new Intent(getContext(), CrossStitchActivity.class);
            intent.putExtra("id", works.get(position).getId());
            intent.putExtra("new", true);
            intent.putExtra("g_id", groupId);
            // Tells the stitch screen whether this is a subscription item.
            intent.putExtra("sub", work.getEnable() == 2);
            startActivity(intent);
        } else {
            // The copy reuses the original's pixels bitmap path and uniqueId. That shared path is
            // why deleteWork removes the pixels file only with the last row of a uniqueId.
            WorkRepository workRepository = new WorkRepository();
            Design newWork = new Design();
            newWork.setColors(work.getColors());
            newWork.setWidth(work.getWidth());
            newWork.setHeight(work.getHeight());
            newWork.setUniqueId(work.getUniqueId());
            newWork.setShared(work.getShared());
            newWork.setEnable(work.getEnable());
            newWork.setFileBaseData("share_link");
            newWork.setPixelsBitmap(work.getPixelsBitmap());
            // The id of the newly inserted row is what the stitch screen opens, with the import
            // flag set.
            long workId = workRepository.insertWork(newWork);
            Intent intent = new Intent(getContext(), CrossStitchActivity.class);
            intent.putExtra("id", workId);
            intent.putExtra("import", true);
            startActivity(intent);
        }
        // The same slide-in transition follows either branch.
        getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
    }

    private void shareWork(final int position) {
        final Design work = works.get(position);
        // A finished value of 1 goes to publishing. Anything else shows the rate/share dialog.
        if (work.getFinished() == 1) {
            Intent intent = new Intent(getContext(), PublishActivity.class);
            // The publish screen receives the uniqueId as "id" and the row id as "wid".
            intent.putExtra("id", work.getUniqueId());
            intent.putExtra("wid", work.getId());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
        } else {
            // Same dialog and click handling that onResume uses to reopen it.
            RateShareDialog dialog1 = new RateShareDialog(getContext(),false, false);
            final AlertDialog dialog = dialog1.show();
            dialog1.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId()==R.id.pos) {
                        final Intent intent = new Intent(getContext(), CrossStitchActivity.class);
                        intent.putExtra("id", works.get(position).getId());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogShowing = false;
                }
            });
            // Stores the state onResume needs to reopen this dialog and to know which design its
            // positive button opens.
            isDialogShowing = true;
            selectedPosition = position;
        }
    }

    private void saveToAlbum(int position) {
        // The bitmap is built before the permission check, so it exists even when permission is
        // still pending.
        Bitmap bitmap = BitmapExporter.exportBitmap(getActivity(), works.get(position));
        // With permission already granted, the bitmap is saved and a snackbar with a custom
        // background and white text confirms it. Otherwise it is kept on the host activity, which
        // must be MainActivity for the cast to work.
        if (PermissionUtil.requestWriteStoragePermission(getActivity())) {
            FileUtils.saveBitmapToGallery(getContext(), bitmap, true);
            Snackbar snackbar = Snackbar.make(getView(), R.string.save_to_album, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(Color.parseColor("#FF2B262D"));
            ((TextView) (snackbar.getView().findViewById(R.id.snackbar_text))).setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            ((MainActivity) getActivity()).pendingSaveBitmap = bitmap;
        }
    }
}
