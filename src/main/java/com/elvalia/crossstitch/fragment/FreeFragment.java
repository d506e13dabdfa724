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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.CrossStitchActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.PublishActivity;
import com.elvalia.crossstitch.activity.TipsActivity;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.dialog.RateShareDialog;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.BitmapExporter;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PermissionUtil;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.view.ScaleCardView;
import com.elvalia.ratelib.AppiraterBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the works of the free group in a two-column staggered grid. It keeps the list in step
 * with group-update broadcasts and asks for downloads of works whose images are still remote.
 */
public class FreeFragment extends Fragment {

    /**
     * Static, so every instance shares it; onResume reads it together with destroyed, and nothing
     * in this class sets it.
     */
    public static boolean firstResume = false;
    /**
     * Set true when a rate/share dialog is built and cleared by that dialog's dismiss listener; if
     * it is still true after a destroy, onResume rebuilds the dialog.
     */
    public static boolean dialogShown = false;
    /**
     * Set by onDestroy and cleared at the end of onResume, so its true value reaches only the
     * first resume after a destroy, even on a new instance.
     */
    public static boolean destroyed = false;
    /**
     * Index into items saved when the rate/share dialog is built; the rebuilt dialog in onResume
     * opens items.get(selectedIndex), so it relies on items keeping the same order.
     */
    public static int selectedIndex;
    private RecyclerView recyclerView;
    /**
     * True only while a fling is settling; bind then skips image requests, and the idle-state
     * rebind loads them afterwards.
     */
    private boolean scrolling;
    private ImageLoader imageLoader;
    /**
     * Replaced as a whole by sortAndDedupe results rather than changed in place; the adapter, the
     * decoration and the click handlers all read it directly.
     */
    private List<Design> items;
    private Group2 group;
    private Drawable smallIcon;
    private Drawable mediumIcon;
    private Drawable largeIcon;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Half the display width minus three spacings; cells add two spacings back, so with a 1080 px
     * display and 4 px spacing this is 540 - 12 = 528.
     */
    private int itemWidth;
    private int spacing;
    private RecyclerView.Adapter adapter;
    private BroadcastReceiver updateReceiver;
    /**
     * onResume shows an animated dialog when either flag is set and then clears both; nothing in
     * this class sets them.
     */
    private boolean syncPending = false;
    private boolean uploadPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not applied; only the
        // returned view is attached by the fragment.
        View view = inflater.inflate(R.layout.fragment_mywork_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        view.findViewById(R.id.no_stitch).setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        smallIcon = getResources().getDrawable(R.drawable.ic_s);
        mediumIcon = getResources().getDrawable(R.drawable.ic_mid);
        largeIcon = getResources().getDrawable(R.drawable.ic_l);
        // Bounds are needed because bind uses setCompoundDrawables, which draws each drawable at
        // its current bounds; without them the icons would have zero size.
        smallIcon.setBounds(0, 0, smallIcon.getIntrinsicWidth(), smallIcon.getIntrinsicHeight());
        mediumIcon.setBounds(0, 0, mediumIcon.getIntrinsicWidth(), mediumIcon.getIntrinsicHeight());
        largeIcon.setBounds(0, 0, largeIcon.getIntrinsicWidth(), largeIcon.getIntrinsicHeight());

        spacing = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        itemWidth = point.x / 2 - spacing * 3;

        // The list is loaded and sorted before the adapter is set, so the first layout already
        // sees the final order.
        GroupRepository groupRepository = new GroupRepository();
        group = groupRepository.getFreeGroup();
        WorkRepository workRepository = new WorkRepository();
        items = workRepository.listWorksOfGroup(group.getId());
        items = sortAndDedupe(group, items);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        imageLoader = ImageLoader.getInstance();
        // A single view type: every cell is an ItemHolder built from the same layout.
        adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup viewGroup, int position) {
                // The second argument is the view type, forwarded unchanged and ignored by
                // createItemHolder.
                return createItemHolder(viewGroup, position);
            }

            ItemHolder createItemHolder(android.view.ViewGroup parent, int viewType) {
                // Inflating with the parent but not attaching gives RecyclerView-generated layout
                // params while leaving attachment to the RecyclerView.
                return new ItemHolder(getLayoutInflater().inflate(R.layout.layout_imageview, parent, false));
            }

            private void bindItemHolder(ItemHolder holder, int position) {
                holder.bind(position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder t, int i) {
                bindItemHolder((ItemHolder) t, i);
            }

            @Override
            public int getItemCount() {
                // Reads the field at call time, so after items is replaced the adapter must be
                // notified before the next layout pass.
                return items.size();
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Indices 0 and 1 are taken as the first row of the two columns. With 4 px
                // spacing, a middle cell gets 4 px top and bottom, while index 0 gets 8 px on top.
                int index = parent.getChildAdapterPosition(view);

                // the first row and the last item get a double margin
                if (index > 1) {
                    outRect.top = spacing;
                } else {
                    outRect.top = spacing * 2;
                }
                if (index != items.size() - 1) {
                    outRect.bottom = spacing;
                } else {
                    outRect.bottom = spacing * 2;
                }
                outRect.left = spacing;
                outRect.right = spacing;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only SETTLING counts as scrolling, so images still load while the finger drags
                // the list.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    scrolling = true;
                } else {
                    scrolling = false;
                }
                // Rebinding everything once scrolling stops lets cells that were skipped during
                // the fling start their image loads.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.notifyDataSetChanged();
                }
            }

        });
        // Reloads and resorts the whole list on each group-update broadcast; unlike refreshItems,
        // it sends no download request.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WorkRepository workRepository = new WorkRepository();
                items = sortAndDedupe(group, workRepository.listWorksOfGroup(group.getId()));
                adapter.notifyDataSetChanged();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalia.crossstitch.group_update_action");
        // Registered on the fragment's context and removed in onDestroy, so the receiver stays
        // active while the view is gone but the fragment still exists.
        getContext().registerReceiver(updateReceiver, intentFilter);
        // Works that already need images are requested as soon as the first list is loaded.
        requestDownloads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // printed and swallowed so onDestroy still sets destroyed.
            try {
                getContext().unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        destroyed = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending rate prompt, or a first resume after a destroy, goes to AppiraterBase; only
        // otherwise is the animated dialog shown, so the pending flags stay set until a resume
        // takes that branch.
        if (Settings.ratePending || (firstResume && destroyed)) {
            AppiraterBase.appLaunched(getActivity());
        } else {
            if (syncPending || uploadPending) {
                final AnimatedDialog.Builder builder = new AnimatedDialog.Builder(getContext());
                builder.show();
                uploadPending = false;
                syncPending = false;
            }
        }

        // Rebuilds the rate/share dialog when the previous one was still open at destroy time; its
        // positive button opens the work at selectedIndex in the stitching screen.
        if (dialogShown && destroyed) {
            final RateShareDialog dialog2 = new RateShareDialog(getContext(), false, false);
            final AlertDialog dialog = dialog2.create();
            dialog2.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.pos) {
                        Intent intent = new Intent(getContext(), CrossStitchActivity.class);
                        intent.putExtra("id", items.get(selectedIndex).getId());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_bottom_in,
                                R.anim.activity_bottom_in_bg);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShown = false;
                }
            });
            // Kept true until this rebuilt dialog is dismissed, so another destroy and resume
            // would rebuild it again.
            dialogShown = true;
        }
        destroyed = false;
    }

    /**
     * Orders designs by pos ascending, with ties newest first. When the list holds more
     * works than group.getSize(), it keeps one design per pos. The list passed in is
     * modified and returned.
     */
    private List<Design> sortAndDedupe(Group2 group, List<Design> designs) {
        // Sorts the caller's list in place with a raw Comparator that casts each element to
        // Design.
        Collections.sort(designs, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareGroups((Design) lhs, (Design) rhs);
            }

            private int compareGroups(Design lhs, Design rhs) {
                // Ascending pos. For equal positions, the larger time sorts first.
                int compare = lhs.getPos() - rhs.getPos();
                if (compare == 0) {
                    compare = Long.compare(rhs.getTime(), lhs.getTime());
                }
                return compare;
            }
        });
        // with more works than the group holds, keep only the newest one per pos
        if (designs.size() > group.getSize()) {
            // Runs from the end down to index 1 so a removal never shifts an index still to be
            // visited. Equal positions are adjacent after sorting, so each run keeps its first,
            // newest entry. For example, positions 0,0,0,5 leave 0,5.
            for (int i = designs.size() - 1; i > 0; i--) {
                if (designs.get(i).getPos() == designs.get(i - 1).getPos()) {
                    designs.remove(i);
                }
            }
        }
        return designs;
    }

    /**
     * Marks only positions 0 to target-1 as changed, so rows beyond target keep their old binding
     * until something else rebinds them; it also requests downloads for the reloaded list.
     */
    public void refreshItems(int target) {
        WorkRepository workRepository = new WorkRepository();
        items = sortAndDedupe(group, workRepository.listWorksOfGroup(group.getId()));
        adapter.notifyItemRangeChanged(0, target);
        requestDownloads();
    }

    private void requestDownloads() {
        // pairs of {remote id, work id} for works whose images are still remote
        ArrayList<Long[]> ids = new ArrayList<Long[]>();
        for (int i = 0; i < items.size(); i++) {
            Design data = items.get(i);
            if (data.getFillBitmap() == null) {
                if (data.getSrcBitmap().startsWith("gs://")) {
                    ids.add(new Long[]{Long.parseLong(data.getSrcBitmap().substring(5)),
                            data.getId()});
                } else {
                    if (data.getPixelsBitmap().startsWith("gs://")) {
                        ids.add(new Long[]{Long.parseLong(data.getPixelsBitmap().substring(5)),
                                data.getId()});
                    }
                }
            }
        }
        // The broadcast is sent only when at least one pair was found; the list travels as a
        // serializable extra under "ids".
        if (ids.size() > 0) {
            Intent intent = new Intent();
            intent.setAction("com.elvalia.crossstitch.download_task_action");
            intent.putExtra("ids", ids);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * One grid cell; bind records the adapter index that every click on this cell later uses.
     */
    class ItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Set in bind rather than read from the adapter, so a click uses the index of the last
         * bind even if items changed since.
         */
        private int position;
        private ImageView fillsView;
        private ImageView picThreadView;
        private View moreButton;
        private ImageView imageView;
        private View newTagView;
        private View loadingView;
        private TextView sizeText;

        ItemHolder(View view) {
            super(view);
            // The mask covers the cell, and its clicks fall through to the default branch of
            // onClick, which opens the work.
            view.findViewById(R.id.mask).setOnClickListener(this);
            moreButton = view.findViewById(R.id.more);
            moreButton.setOnClickListener(this);
            imageView = (ImageView) view.findViewById(R.id.img);
            fillsView = (ImageView) view.findViewById(R.id.fills);
            picThreadView = (ImageView) view.findViewById(R.id.picthread);
            newTagView = view.findViewById(R.id.new_tag);
            loadingView = view.findViewById(R.id.loading);
            sizeText = (TextView) view.findViewById(R.id.size_text);
            // The pixel image is dimmed so that, in a started work, the fills view on top stands
            // out.
            imageView.setAlpha(0.2f);
        }

        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.more:
                    final ScaleCardView contentView = (ScaleCardView)
                            getLayoutInflater().inflate(R.layout.more_popup_layout, null);

                    // Share is offered only for works whose finished value is 1. Delete is always
                    // hidden here.
                    if (items.get(position).getFinished() != 1) {
                        contentView.findViewById(R.id.more_share).setVisibility(View.GONE);
                    } else {
                        contentView.findViewById(R.id.more_share).setVisibility(View.VISIBLE);
                    }
                    contentView.findViewById(R.id.more_delete).setVisibility(View.GONE);
                    // A focusable popup, together with outside touch and a background, lets a tap
                    // outside the popup dismiss it.
                    final PopupWindow popupWindow = new PopupWindow(contentView,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, true);

                    // Each option acts on the cell's saved position and then always dismisses the
                    // popup.
                    View.OnClickListener optionClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.more_new:
                                    openNewCanvas(position);
                                    break;

                                case R.id.more_save:
                                    saveToAlbum(position);
                                    break;

                                case R.id.more_share:
                                    openItemOrPublish(position);
                                    break;

                            }
                            popupWindow.dismiss();

                        }

                    };
                    contentView.findViewById(R.id.more_new).setOnClickListener(optionClickListener);
                    contentView.findViewById(R.id.more_share).setOnClickListener(optionClickListener);
                    contentView.findViewById(R.id.more_save).setOnClickListener(optionClickListener);
                    contentView.findViewById(R.id.more_delete).setOnClickListener(optionClickListener);

                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    // An animation style of -1 selects the platform's default popup animation.
                    popupWindow.setAnimationStyle(-1);

                    View rootView = getActivity().findViewById(android.R.id.content);

                    // bottom of the clicked view relative to the content root
                    // Sums getTop() of each ancestor until android.R.id.content is reached, so the
                    // clicked view must sit inside the activity's content root.
                    int y = view.getBottom();
                    View parent = view;
                    while (parent != rootView) {
                        parent = (View) parent.getParent();
                        y += parent.getTop();
                    }
                    Point screenSize = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
                    // offset is the room below the clicked view and height is four 48dp rows. For
                    // example, a 1920 px screen, y of 1700 and 144 px rows give offset 220 against
                    // height 576, so the popup is shifted up by 576.
                    int offset = screenSize.y - y;
                    int height = getResources().getDimensionPixelSize(R.dimen.dimen_48dp) * 4;

                    int popWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);

                    // With enough room below, the popup is shifted up by the button's height so it
                    // starts over the button; otherwise it is shifted up by its full height so it
                    // opens above. The horizontal checks give the same call either way.
                    if (offset > height) {

                        if (screenSize.x - view.getRight() > popWidth) {
                            popupWindow.showAsDropDown(view, 0,
                                    -view.getHeight());
                        } else {
                            popupWindow.showAsDropDown(view, 0,
                                    -view.getHeight());
                        }
                    } else {
                        if (screenSize.x - itemView.getRight() > popWidth) {
                            popupWindow.showAsDropDown(view, 0, -height);
                        } else {
                            popupWindow.showAsDropDown(view, 0, -height);
                        }
                    }

                    break;
                default:
                    // A tap on the cell body opens the work.
                    Design data = items.get(position);

                    // A non-null firebaseVersion drives the new tag. Clearing and saving it removes the tag
                    // once the work is opened.
                    if (data.getFirebaseVersion() != null) {
                        data.setFirebaseVersion(null);
                        WorkRepository workRepository = new WorkRepository();
                        workRepository.updateWork(data);
                        adapter.notifyItemChanged(position);

                    }
                    // The first open goes through the tips screen once, and the "first_tip"
                    // preference keeps it from showing again.
                    if (Settings.firstTip) {
                        Settings.firstTip = false;
                        PrefsUtil.putBoolean(getContext(), "first_tip", false);
                        Intent intent = new Intent(getContext(), TipsActivity.class);
                        intent.putExtra("first", true);
                        intent.putExtra("id", data.getId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), CrossStitchActivity.class);
                        intent.putExtra("id", data.getId());
                        startActivity(intent);
                    }
                    getActivity()
                            .overridePendingTransition(R.anim.activity_bottom_in,
                                    R.anim.activity_bottom_in_bg);

                    break;
            }
        }

        /**
         * Sizes the cell from the design, then chooses between the started layout (a fill bitmap
         * exists) and the unstarted layout.
         */
        void bind(int position) {
            this.position = position;
            Design data = items.get(position);
            ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
            // A freshly inflated view may not have params yet, so default RecyclerView params are
            // set before they are changed.
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(layoutParams);
            }
            layoutParams.width = itemWidth + spacing * 2;
            // A width of 0 gives a square cell and avoids dividing by zero below.
            if (data.getWidth() == 0) {
                layoutParams.height = itemWidth + spacing * 2;
                sizeText.setVisibility(View.INVISIBLE);
            } else {
                // Cell height follows the height/width ratio, with integer division truncating. For
                // example, itemWidth 528, width 40 and height 60 with 4 px spacing give 528*60/40 + 8
                // = 800.
                layoutParams.height = (itemWidth * data.getHeight()) / data.getWidth() + spacing * 2;
                if (data.getFillBitmap() != null) {
                    sizeText.setVisibility(View.INVISIBLE);
                } else {
                    sizeText.setVisibility(View.VISIBLE);
                    sizeText.setText(data.getWidth() + "*" + data.getHeight());
                    // Icon thresholds by cell count: 40*60 = 2400 gives the small icon, 100*100 =
                    // 10000 the medium one, and 30000 or more the large one.
                    int total = data.getWidth() * data.getHeight();
                    if (total < 10000) {
                        sizeText.setCompoundDrawables(smallIcon, null, null, null);
                    } else {
                        if (total < 30000) {
                            sizeText.setCompoundDrawables(mediumIcon, null, null, null);
                        } else {
                            sizeText.setCompoundDrawables(largeIcon, null, null, null);
                        }
                    }
                }
            }
            itemView.setLayoutParams(layoutParams);
            // A started work shows the more button and the thread overlay, with fills drawn over
            // the dimmed pixel image.
            if (data.getFillBitmap() != null) {
                moreButton.setVisibility(View.VISIBLE);
                picThreadView.setVisibility(View.VISIBLE);
                newTagView.setVisibility(View.INVISIBLE);
                Bitmap bitmap = imageLoader.getBitmap(data.getFillBitmap());
                Bitmap bitmap2 = imageLoader.getBitmap(data.getPixelsBitmap());
                // During a fling, a missing bitmap shows the loading view and starts no request;
                // otherwise any missing image is requested and any bitmap already present is shown
                // at once.
                if (bitmap == null || bitmap2 == null) {
                    if (scrolling) {
                        loadingView.setVisibility(View.VISIBLE);
                        fillsView.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        loadingView.setVisibility(View.INVISIBLE);
                        fillsView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        if (bitmap != null) {
                            fillsView.setImageBitmap(bitmap);
                        } else {
                            fillsView.setImageDrawable(null);
                            // The fill image is requested at the cell's computed pixel size.
                            imageLoader.displaySized(data.getFillBitmap(), fillsView, layoutParams.width, layoutParams.height);
                        }
                        if (bitmap2 != null) {
                            imageView.setImageBitmap(bitmap2);
                        } else {
                            imageView.setImageDrawable(null);
                            imageLoader.display(data.getPixelsBitmap(), imageView);
                        }
                    }
                } else {
                    // Both bitmaps are available, so they are shown directly with no loading view.
                    loadingView.setVisibility(View.INVISIBLE);
                    fillsView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    fillsView.setImageBitmap(bitmap);
                    imageView.setImageBitmap(bitmap2);

                }
            } else {
                // An unstarted work shows only its source image, plus the new tag when its
                // firebaseVersion equals Settings.version.
                imageView.setVisibility(View.INVISIBLE);
                moreButton.setVisibility(View.INVISIBLE);
                picThreadView.setVisibility(View.INVISIBLE);
                if (data.getFirebaseVersion() != null && data.getFirebaseVersion() == Settings.version) {
                    newTagView.setVisibility(View.VISIBLE);
                } else {
                    newTagView.setVisibility(View.INVISIBLE);
                }

                if (data.getSrcBitmap().startsWith("gs://")) {
                    fillsView.setVisibility(View.INVISIBLE);
                } else {
                    Bitmap bitmap = imageLoader.getBitmap(data.getSrcBitmap());
                    if (bitmap != null) {
                        fillsView.setImageBitmap(bitmap);
                        fillsView.setVisibility(View.VISIBLE);
                    } else {
                        fillsView.setVisibility(View.INVISIBLE);
                        // No load is started during a fling; the idle-state rebind starts it.
                        if (!scrolling) {
                            imageLoader.display(data.getSrcBitmap(), fillsView);
                        }
                    }
                }
            }
        }
    }

    private void saveToAlbum(int position) {
        // The bitmap is exported before the permission check, so it exists in both branches.
        Bitmap bitmap = BitmapExporter.exportBitmap(getActivity(), items.get(position));
        // When permission is not yet granted, the bitmap is handed to MainActivity's
        // pendingSaveBitmap instead of being saved here.
        if (PermissionUtil.requestWriteStoragePermission(getActivity())) {
            FileUtils.saveBitmapToGallery(getContext(), bitmap, true);
            Snackbar albumSnackBar = Snackbar.make(getView(), R.string.save_to_album, Snackbar.LENGTH_SHORT);
            // The snackbar is given a dark background and white message text.
            albumSnackBar.getView().setBackgroundColor(Color.parseColor("#FF2B262D"));
            ((TextView) albumSnackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            albumSnackBar.show();
        } else {
            ((MainActivity) getActivity()).pendingSaveBitmap = bitmap;
        }

    }

    private void openItemOrPublish(final int position) {
        Design data = items.get(position);
        // Works with a finished value of 1 go to publishing, with the uniqueId as "id" and the
        // work id as "wid". Others get the rate/share dialog.
        if (data.getFinished() == 1) {
            Intent intent = new Intent(getContext(), PublishActivity.class);
            intent.putExtra("id", data.getUniqueId());
            intent.putExtra("wid", data.getId());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_bottom_in,
                    R.anim.activity_bottom_in_bg);
        } else {
            final RateShareDialog dialog2 = new RateShareDialog(getContext(), false, false);
            final AlertDialog dialog = dialog2.create();
            dialog2.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.pos) {
                        Intent intent = new Intent(getContext(), CrossStitchActivity.class);
                        intent.putExtra("id", items.get(position).getId());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_bottom_in,
                                R.anim.activity_bottom_in_bg);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShown = false;
                }
            });
            // Recording the dialog state and index lets onResume rebuild this dialog after a
            // destroy.
            dialogShown = true;
            selectedIndex = position;
        }
    }

    /**
     * Opens the work in the stitching screen with "new" set and the free group's id, using a fade
     * transition instead of the bottom slide.
     */
    private void openNewCanvas(int position) {
        Intent intent = new Intent(getContext(), CrossStitchActivity.class);
        intent.putExtra("id", items.get(position).getId());
        intent.putExtra("new", true);
        intent.putExtra("g_id", group.getId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_fade_enter,
                R.anim.activity_fade_exit);
    }

}
