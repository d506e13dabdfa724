package com.elvalia.crossstitch.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.GroupActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.bean.PackageInfo;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.manager.RecommendedApps;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.view.CenterCropImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CategoryFragment extends Fragment {
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Maps the adapter row of each ad to the recommendedApps index it shows; ads are numbered 0,
     * 1, 2 in row order.
     */
    private Map<Integer, Integer> adIndexMap;
    public RecyclerView.Adapter adapter;
    public List<Group2> items;
    /**
     * One flag per adapter row, true for an ad row. Its length is items.size() plus the ad count,
     * and it is the adapter's item count.
     */
    private boolean[] adPositions;
    public ImageLoader imageLoader;
    public long categoryId;
    public GroupRepository repository;
    public int itemSpacing;
    public BitmapDrawable placeholderDrawable;
    /**
     * True only while a fling is settling; bind then skips starting image loads.
     */
    public boolean isScrolling;
    private BroadcastReceiver animatorReceiver;
    private BroadcastReceiver refreshReceiver;
    private RecommendedApps recommendedApps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        placeholderDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_pic_loading);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The arguments must carry the category id under "id".
        categoryId = getArguments().getLong("id");
        repository = new GroupRepository();
        items = repository.listGroupsOfCategory(categoryId);
        // Sorting must happen before setupAdPositions, which sizes the row table from items.
        Collections.sort(items, new ItemComparator());

        setupAdPositions();

        itemSpacing = getResources().getDimensionPixelOffset(R.dimen.dimen_4dp);
        adapter = new RecyclerView.Adapter() {
            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 0 is an ad row and 767 is a group row, matching getItemViewType below.
                if (viewType == 0) {
                    return new AdViewHolder(getLayoutInflater().inflate(R.layout.category_ad_item, null));
                } else {
                    return new ItemViewHolder(getLayoutInflater().inflate(R.layout.category_item, null));
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Both casts hold because getItemViewType reads the same adPositions flag.
                if (adPositions[position]) {
                    ((AdViewHolder) holder).bind(adIndexMap.get(position));
                } else {
                    ((ItemViewHolder) holder).bind(toItemIndex(position));
                }
            }

            @Override
            public int getItemCount() {
                return adPositions.length;
            }

            @Override
            public int getItemViewType(int position) {
                return adPositions[position] ? 0 : 767;
            }
        };

        recyclerView.setAdapter(adapter);

        imageLoader = ImageLoader.getInstance();

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                int position = parent.getChildAdapterPosition(view);

                // Only the first and last rows get the extra outer spacing.
                if (position == 0) {
                    outRect.top = itemSpacing;
                }

                if (position == adPositions.length - 1) {
                    outRect.bottom = itemSpacing;
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Only SETTLING counts as scrolling, so rows bound during a finger drag still
                // start their image loads.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Rebinding every row when the list stops lets rows bound during a fling start
                    // the loads they skipped.
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    // Maps an adapter position to an index in items by skipping the ad slots before it.
    private int toItemIndex(int position) {
        // Subtracts the ad rows before position. Example: with flags [F,T,F,F], position 2 gives 2
        // - 1 = 1.
        int index = position;
        for (int i = 0; i < position; i++) {
            index -= adPositions[i] ? 1 : 0;
        }
        // An index past the end is clamped to the last item.
        return index >= items.size() ? items.size() - 1 : index;
    }

    /**
     * The inverse of toItemIndex: the adapter position of the index-th item, past the ad slots
     * before it.
     */
    private int toAdapterPosition(int index) {
        // Walks the rows and counts only non-ad rows, stopping at the row where the count reaches
        // index. Example: with [F,T,F,F], index 1 skips row 1 and returns 2. An index past the end
        // returns adPositions.length.
        int position = 0;
        for (int i = 0; position < adPositions.length; position++) {
            if (!adPositions[position] && i++ == index) break;
        }
        return position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animatorReceiver != null) {
            try {
                // Failures are printed and ignored, and the field is cleared either way.
                getContext().unregisterReceiver(animatorReceiver);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            animatorReceiver = null;
        }
        if (refreshReceiver != null) {
            try {
                getContext().unregisterReceiver(refreshReceiver);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            refreshReceiver = null;
        }
    }

    // Spreads the ad slots randomly over the list; the first position never holds an ad.
    private void setupAdPositions() {
        // The host activity must be a MainActivity.
        recommendedApps = ((MainActivity) getActivity()).getRecommendedApps();
        if (items.size() == 0) {
            adPositions = new boolean[0];
        } else {
            // No ads are shown when subscribed or disabled; otherwise there is one ad per six
            // groups, capped by the number of apps. Example: 20 groups and 5 apps give min(5, 3) =
            // 3 ads, so there are 23 rows.
            int maxCount = AppSettings.isSubscribed || AppSettings.adsDisabled ? 0 : Math.min(recommendedApps.getCount(), items.size() / 6);
            adPositions = new boolean[items.size() + maxCount];

            // One random long is read as mixed-radix digits. Each round takes randnum modulo the
            // number of free rows from 1 onward, which is items.size()+i-1, as the rank of the
            // free row that becomes an ad. The division then drops that digit. Example: 20 groups
            // and 3 ads give moduli 22, 21 and 20.
            long randnum = Math.abs(new Random().nextLong());
            for (int i = maxCount; i > 0; i--) {
                long rand = randnum % (items.size() + i - 1);
                // The search starts at 1, so row 0 is always a group.
                for (int j = 1; j < adPositions.length; j++) {
                    if (adPositions[j]) {
                        continue;
                    }
                    if (rand == 0) {
                        adPositions[j] = true;
                        break;
                    }
                    rand--;
                }
                randnum /= items.size() + i - 1;
            }

            adIndexMap = new HashMap<>(maxCount);
            int k = 0;
            for (int i = 0; i < adPositions.length; i++) {
                // Ad indices are assigned in row order, so the k-th ad row shows app k.
                if (adPositions[i] && k < maxCount) {
                    adIndexMap.put(i, k++);
                }
            }

            // When the refresh action arrives, every ad row is rebound so changed app data shows.
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (int i = 0; i < adPositions.length; i++) {
                        if (adPositions[i]) {
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvalia.crossstitch._action");
            getContext().registerReceiver(refreshReceiver, filter);
        }
    }

    public void reloadItems() {
        List<Group2> list = repository.listGroupsOfCategory(categoryId);
        // A null result keeps the current list. Otherwise the rows are rebuilt before the adapter
        // is notified, so item count and view types agree.
        if (list != null) {
            items = list;
            Collections.sort(items, new ItemComparator());
            setupAdPositions();
            adapter.notifyDataSetChanged();
            startDownloads();
        }
    }

    private void startDownloads() {
        ArrayList<Long[]> ids = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCover().startsWith("gs://")) {
                // The text after the prefix must be a decimal long, or parseLong throws.
                ids.add(new Long[] {Long.parseLong(items.get(i).getCover().substring(5)), items.get(i).getId()});
            }
        }
        if (ids.size() > 0) {
            Intent intent = new Intent();
            intent.setAction("com.elvalia.crossstitch.download_task_action");
            intent.putExtra("ids", ids);
            getContext().sendBroadcast(intent);
        }
    }

    public void updateItem(long gid) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == gid) {
                // Only the first match is replaced, with a fresh copy from the repository. Its row
                // is found with toAdapterPosition because ad rows shift item indices.
                items.set(i, repository.getGroup(gid));
                adapter.notifyItemChanged(toAdapterPosition(i));
                break;
            }
        }
    }

    public void markDownloaded(Set<Integer> uids) {
        for (int i = 0; i < items.size(); i++) {
            if (uids.contains(items.get(i).getUniqueId())) {
                // An enabled group hides its price on the next bind.
                items.get(i).setEnabled(1);
                adapter.notifyItemChanged(toAdapterPosition(i));
            }
        }
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AdViewHolder extends BaseViewHolder implements View.OnClickListener {

        private TextView nameText;
        private TextView infoText;
        private ImageView imageView;
        /**
         * The ad index from adIndexMap, not the adapter position.
         */
        private int position;

        AdViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.mask).setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            infoText = (TextView) itemView.findViewById(R.id.info_text);
            imageView = (ImageView) itemView.findViewById(R.id.image);

        }

        @Override
        public void onClick(View view) {
            recommendedApps.openApp(getActivity(), position);
        }

        void bind(final int position) {
            this.position = position;
            PackageInfo info = recommendedApps.getApp(position);
            if (info != null) {
                // A zero image id means the app has no picture, so no image is loaded.
                if (info.getImg() != 0) {
                    imageLoader.displayResource(getResources(), info.getImg(), imageView);
                }
                nameText.setText(info.getName());
                infoText.setText(info.getTitle());
            }
        }
    }

    class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {

        private CenterCropImageView image;
        private View newBadge;
        private TextView nameText;
        private TextView infoText;
        private TextView priceText;
        /**
         * An index into items, as given by toItemIndex.
         */
        private int position;

        ItemViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.mask).setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            infoText = (TextView) itemView.findViewById(R.id.info_text);
            image = (CenterCropImageView) itemView.findViewById(R.id.image);
            newBadge = itemView.findViewById(R.id.new_group);
            priceText = (TextView) itemView.findViewById(R.id.price_text);
        }

        @Override
        public void onClick(View view) {
            // Adds up the offsets of the cover's ancestors (parent, grandparent and the fourth
            // ancestor for top; two levels for left) to get its place, which is sent with its size
            // to GroupActivity.
            int top = ((View) image.getParent()).getTop() + ((View) image.getParent().getParent()).getTop() + ((View) image.getParent().getParent().getParent().getParent()).getTop();
            int left = ((View) image.getParent()).getLeft() + ((View) image.getParent().getParent()).getLeft();
            int width = image.getWidth();
            int height = image.getHeight();

            Group2 group = items.get(position);
            // Clearing the version hides the new badge, and the change is saved, so the group no
            // longer sorts first on the next reload.
            group.setFirebaseVersion(null);
            newBadge.setVisibility(View.INVISIBLE);
            repository.updateGroup(group);

            Intent intent = new Intent(getContext(), GroupActivity.class);
            intent.putExtra("id", group.getId());
            intent.putExtra("top", top);
            intent.putExtra("width", width);
            intent.putExtra("left", left);
            intent.putExtra("height", height);
            startActivity(intent);
            // 0 means no enter animation; only the fade-out of this screen plays.
            getActivity().overridePendingTransition(0, R.anim.activity_fade_exit);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvalia.crossstitch.translate_animator_action");
            // Handles two kinds of message. One with a gid enables every matching group. One
            // without a gid shows or hides the clicked cover. The receiver unregisters itself only
            // after a visible=true message, so a hide followed by a show can both arrive.
            animatorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 is the default that marks a message with no gid.
                    long gid = intent.getLongExtra("gid", -1);
                    if (gid != -1) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getId() == gid) {
                                items.get(i).setEnabled(1);
                                adapter.notifyItemChanged(toAdapterPosition(i));
                            }
                        }
                        return;
                    }

                    boolean visible = intent.getBooleanExtra("visible", false);
                    image.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    newBadge.setVisibility(View.INVISIBLE);
                    items.get(position).setFirebaseVersion(null);
                    if (!visible) {
                        return;
                    }
                    getContext().unregisterReceiver(this);
                    animatorReceiver = null;
                }
            };
            getContext().registerReceiver(animatorReceiver, filter);
        }

        void bind(final int position) {
            this.position = position;
            final Group2 group = items.get(position);
            nameText.setText(group.getName());
            // The new badge shows only when the group's version equals the current
            // Settings.version.
            if (group.getFirebaseVersion() != null && group.getFirebaseVersion() == Settings.version) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.INVISIBLE);
            }

            infoText.setText(String.format(getString(R.string.pictures), group.getSize()));
            // Enabled groups show no price.
            if (group.getEnabled() == 1) {
                priceText.setVisibility(View.INVISIBLE);
            } else {
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(PriceFormatter.format(group.getPrice()));
            }

            if (group.getCover().startsWith("gs://")) {
                image.setCenterInside();
                image.setImageDrawable(placeholderDrawable);
            } else {
                // A cached bitmap fills the view. Otherwise the placeholder shows and a load
                // starts unless a fling is settling; the idle rebind starts it later.
                Bitmap bitmap = imageLoader.getBitmap(group.getCover());
                if (bitmap != null) {
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setImageBitmap(bitmap);
                } else {
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    image.setImageDrawable(placeholderDrawable);
                    if (!isScrolling) {
                        imageLoader.display(group.getCover(), image);
                    }
                }
            }
        }
    }

    /**
     * Orders groups that have a version before those without, then by ascending unique id.
     */
    class ItemComparator implements Comparator {

        @Override
        public int compare(Object first, Object second)
        {
            return compareItems((Group2) first, (Group2) second);
        }

        public int compareItems(Group2 first, Group2 second)
        {
            if (first.getFirebaseVersion() != null && second.getFirebaseVersion() == null) {
                return -1;
            } else if (second.getFirebaseVersion() != null && first.getFirebaseVersion() == null) {
                return 1;
            }
            return first.getUniqueId() - second.getUniqueId();
        }
    }
}
