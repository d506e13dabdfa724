/*
 * Shows the repository's current groups in a one- or two-column list, with recommended-app ad
 * slots placed at random positions among them. A boolean array marks which adapter positions are
 * ads. mapPosition and toAdapterPosition convert between adapter positions and group indexes, and
 * positionMap gives each ad slot its app index. Cover images come from a cache or from download
 * broadcasts, and are held back while the list flings fast. Broadcast receivers refresh ad slots,
 * track the opened group's transition and unlock groups, and are unregistered in onDestroy.
 */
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.activity.BaseActivity;
import com.elvalia.crossstitch.activity.GroupActivity;
import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.manager.RecommendedApps;
import com.elvalia.crossstitch.bean.PackageInfo;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.ImageLoader;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.view.CenterCropImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class NewestFragment extends Fragment{

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private List<Group2> items;
    private ImageLoader imageLoader;
    private GroupRepository repository;
    private BitmapDrawable loadingDrawable;
    /**
     * scrolling is true only while the list settles after a fling. smallScroll is true when the
     * last scroll step moved less than 100 pixels. Together they decide whether bind starts image
     * loads.
     */
    private boolean smallScroll, scrolling;
    /**
     * Holds one entry per adapter position, where true marks an ad slot; its length is the
     * adapter's item count.
     */
    private boolean[] placeholderFlags;
    /**
     * Maps an ad slot's adapter position to its recommended-app index, numbering ad slots from 0
     * in list order.
     */
    private SparseIntArray positionMap;
    private RecommendedApps recommendedApps;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver translateReceiver;
    private int itemSpacing;
    private int spanCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadingDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_pic_loading);
        // Small screens get a single vertical column and others a two-column grid. spanCount also
        // tells the item decoration how many items make up the first row.
        if(((BaseActivity)getActivity()).isSmallScreen()){
            spanCount = 1;
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }else{
            spanCount = 2;
            layoutManager = new GridLayoutManager(getContext(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        repository = new GroupRepository();
        items = repository.listCurrentGroups();
        // A null result becomes an empty list, so the adapter shows no rows.
        if (items == null) items = new ArrayList<Group2>();
        // Must run before the adapter is set, because getItemCount and getItemViewType read
        // placeholderFlags.
        initPlaceholders();
        itemSpacing = getResources().getDimensionPixelOffset(R.dimen.dimen_4dp);
        adapter = new RecyclerView.Adapter(){
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindHolder((BaseItemHolder)holder, position);
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }
            public BaseItemHolder createHolder(ViewGroup parent, int viewType){
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (viewType){
                    // 767 marks a group row and 0 an ad row, matching getItemViewType; any other
                    // type falls through to an ad holder.
                    case 767:
                        return new CategoryItemHolder(inflater.inflate(R.layout.category_item, null));
                    default:
                    case 0:
                        return new AdItemHolder(inflater.inflate(R.layout.category_ad_item, null));
                }
            }
            public void bindHolder(BaseItemHolder holder, int position){
                // Ad slots bind to their app index from positionMap. Group rows bind to the group
                // index that is left after removing the ad slots before them.
                if(placeholderFlags[position]){
                    ((AdItemHolder)holder).bind(positionMap.get(position));
                }else{
                    ((CategoryItemHolder)holder).bind(mapPosition(position));
                }
            }
            @Override
            public int getItemCount() {
                return placeholderFlags.length;
            }
            @Override
            public int getItemViewType(int position) {
                return placeholderFlags[position] ? 0 : 767;
            }
        };
        recyclerView.setAdapter(adapter);
        imageLoader = ImageLoader.getInstance();
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the first row, the positions below spanCount, gets top spacing, so the list
                // opens with a gap.
                if(parent.getChildAdapterPosition(view) < spanCount) outRect.top = itemSpacing;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a fling's settling phase counts as scrolling; dragging and idle both clear
                // it.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) scrolling = true;
                else scrolling = false;
                // Rebinding every row once scrolling stops starts the image loads that bind
                // skipped during a fast fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) adapter.notifyDataSetChanged();
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                smallScroll = Math.abs(dy) < 100;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered at most once here and then cleared; a failed unregister is
        // only logged.
        if (translateReceiver != null) {
            try {
                getContext().unregisterReceiver(translateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            translateReceiver = null;
        }
        if (refreshReceiver != null) {
            try {
                getContext().unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshReceiver = null;
        }
    }

    /**
     * Subtracts the ad slots before p. With flags [false, true, false], position 2 has one ad
     * before it and maps to group 1.
     */
    private int mapPosition(int p){
        int position = p;
        for(int i=0; i<p; i++){
            if(placeholderFlags[i]) --position;
        }
        // Results past the end of the list are clamped to the last group's index.
        return position >= items.size() ? items.size()-1 : position;
    }

    /**
     * The inverse of mapPosition: the adapter position of the index-th group, past the ad slots
     * before it.
     */
    private int toAdapterPosition(int index){
        int position = 0;
        // i counts group slots seen so far. The loop stops on the slot whose count equals index,
        // so with flags [false, true, false] index 1 gives 2. An index with no matching slot
        // returns the array length.
        for(int i=0; position<placeholderFlags.length; position++){
            if(!placeholderFlags[position] && i++ == index) break;
        }
        return position;
    }

    // Randomly interleaves ad slots among the group items
    private void initPlaceholders(){
        // The host activity is cast to MainActivity, so this fragment can only live inside that
        // activity.
        recommendedApps = ((MainActivity)getActivity()).getRecommendedApps();
        int ads;
        // With no groups the array is empty and the method returns early, so positionMap and the
        // refresh receiver are not set up.
        if(items.size() == 0){
            placeholderFlags = new boolean[0];
            return;
        }
        // Gives one ad per six groups, up to the number of recommended apps, or none for
        // subscribers or when ads are off. For example, 14 groups and 5 apps give min(5, 2) = 2
        // ads.
        if(AppSettings.isSubscribed || AppSettings.adsDisabled) ads = 0;
        else ads = Math.min(recommendedApps.getCount(), items.size() / 6);

        placeholderFlags = new boolean[items.size() + ads];
        Random random = new Random();
        // One random long supplies every choice: each round takes a remainder as its pick, then
        // divides r by the same base.
        long r = Math.abs(random.nextLong());
        for(int i=ads; i>0; i--){
            // At round i, ads - i slots are taken, so slots 1 onward have items.size() + i - 1
            // free entries; rand therefore always selects exactly one of them. With 14 groups and
            // 2 ads, the first round picks among 15 free slots and the second among 14.
            long rand = r % (items.size() + i - 1);
            // j starts at 1, so adapter position 0 is never an ad and the list always opens with a
            // group.
            for (int j = 1; j < placeholderFlags.length; j++) {
                if (placeholderFlags[j]) continue;
                if (rand == 0) {
                    placeholderFlags[j] = true;
                    break;
                }
                rand--;
            }
            r /= (items.size() + i - 1);
        }

        // Numbers the ad slots in ascending position order, so the first ad slot shows app 0, the
        // next app 1, and so on.
        positionMap = new SparseIntArray(ads);
        for (int i = 0, j = 0; i < placeholderFlags.length && j < ads; i++) {
            if (placeholderFlags[i]) positionMap.put(i, j++);
        }

        // On the refresh action, rebinds only the ad slots, for example when recommended-app data
        // changes.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for(int i=0; i<placeholderFlags.length; i++){
                    if(placeholderFlags[i]){
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        };
        IntentFilter adFilter = new IntentFilter();
        adFilter.addAction("com.elvalia.crossstitch._action");
        getContext().registerReceiver(refreshReceiver, adFilter);
    }

    public void notifyDataChanged(){
        adapter.notifyDataSetChanged();
    }

    /**
     * A null result leaves the current list in place. Otherwise ad slots are laid out again for
     * the new list before the full rebind and download request.
     */
    public void reload(){
        List<Group2> groups = repository.listCurrentGroups();
        if(groups == null) return;
        items = groups;
        initPlaceholders();
        adapter.notifyDataSetChanged();
        sendDownloadTasks();
    }

    private void sendDownloadTasks(){
        ArrayList<Long[]> batch = new ArrayList<>();
        for(int i=0; i<items.size(); i++){
            if(items.get(i).getCover().startsWith("gs://")){
                batch.add(new Long[]{Long.parseLong(items.get(i).getCover().substring(5)), items.get(i).getId()});
            }
        }
        if(batch.size() > 0){
            Intent intent = new Intent();
            intent.setAction("com.elvalia.crossstitch.download_task_action");
            intent.putExtra("ids", batch);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Replaces only the first group with this id with a fresh copy from the repository, then
     * rebinds its row at the adapter position that accounts for ad slots.
     */
    public void updateItem(long gid){
        for(int i=0; i<items.size(); i++){
            if(items.get(i).getId() == gid){
                items.set(i, repository.getGroup(gid));
                adapter.notifyItemChanged(toAdapterPosition(i));
                return;
            }
        }
    }

    /**
     * Enables every group whose unique id is in the set and rebinds its row; groups outside the
     * set are left unchanged.
     */
    public void updateFlags(Set<Integer> purchasedSet){
        for(int i=0; i<items.size(); i++){
            if(purchasedSet.contains(items.get(i).getUniqueId())){
                items.get(i).setEnabled(1);
                adapter.notifyItemChanged(toAdapterPosition(i));
            }
        }
    }


    class BaseItemHolder extends RecyclerView.ViewHolder {
        BaseItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds one group to its row. position holds the group index, not the adapter position.
     */
    class CategoryItemHolder extends BaseItemHolder implements View.OnClickListener{

        private TextView nameText, infoText, priceText;
        private CenterCropImageView image;
        private int position;
        private View newGroupBadge;

        CategoryItemHolder(View view){
            super(view);
            View mask = view.findViewById(R.id.mask);
            mask.setOnClickListener(this);
            nameText = (TextView) view.findViewById(R.id.name_text);
            infoText = (TextView) view.findViewById(R.id.info_text);
            image = (CenterCropImageView) view.findViewById(R.id.image);
            newGroupBadge = view.findViewById(R.id.new_group);
            priceText = (TextView) view.findViewById(R.id.price_text);
        }

        @Override
        public void onClick(View view) {
            // Adds up the top offsets of several ancestors of the image and the left offsets of
            // two, giving the image's place within the row. Its size and offsets are passed to
            // GroupActivity.
            int grandOffsetTop = ((View)image.getParent()).getTop() + ((View)image.getParent().getParent()).getTop() + ((View)image.getParent().getParent().getParent().getParent()).getTop();
            int offsetLeft = ((View)image.getParent()).getLeft() + ((View)image.getParent().getParent()).getLeft();
            int width = image.getWidth();
            int height = image.getHeight();
            Group2 group = items.get(position);
            // Clearing the version hides the new badge for good, since bind shows it only when the
            // version matches Settings.version; the change is saved.
            group.setFirebaseVersion(null);
            newGroupBadge.setVisibility(View.INVISIBLE);
            repository.updateGroup(group);
            Intent intent = new Intent(getContext(), GroupActivity.class);
            intent.putExtra("id", group.getId());
            intent.putExtra("top", grandOffsetTop);
            intent.putExtra("width", width);
            intent.putExtra("left", offsetLeft);
            intent.putExtra("height", height);
            startActivity(intent);
            // Replaces the default transition with no enter animation and a fade-out exit.
            getActivity().overridePendingTransition(0, R.anim.activity_fade_exit);
            // Listens for messages about the opened group. It holds onto this row's image and
            // position until a visible message arrives, and then unregisters itself.
            translateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra("gid", -1);
                    // A message without gid reports the image's visibility. The image shows again
                    // only when visible is true, which also ends the listening.
                    if (id == -1) {
                        boolean visible = intent.getBooleanExtra("visible", false);
                        image.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        newGroupBadge.setVisibility(View.INVISIBLE);
                        items.get(position).setFirebaseVersion(null);
                        if(visible){
                            getContext().unregisterReceiver(this);
                            translateReceiver = null;
                        }
                    }else{
                        // A message with gid enables each group with that id and rebinds its row.
                        for(int i=0; i<items.size(); i++){
                            if(items.get(i).getId() == id){
                                items.get(i).setEnabled(1);
                                adapter.notifyItemChanged(toAdapterPosition(i));
                            }
                        }
                    }
                }
            };
            IntentFilter animatorFilter = new IntentFilter();
            animatorFilter.addAction("com.elvalia.crossstitch.translate_animator_action");
            getContext().registerReceiver(translateReceiver, animatorFilter);
        }

        /**
         * Fills the row from the group at this index: name, new badge, picture count, price and
         * cover.
         */
        void bind(int position){
            this.position = position;
            Group2 group = items.get(position);
            nameText.setText(group.getName());
            // The badge shows only when the group's stored version equals the current
            // Settings.version.
            if(group.getFirebaseVersion() != null && group.getFirebaseVersion() == Settings.version){
                newGroupBadge.setVisibility(View.VISIBLE);
            }else{
                newGroupBadge.setVisibility(View.INVISIBLE);
            }
            infoText.setText(String.format(getString(R.string.pictures), group.getSize()));
            // The price is hidden for enabled groups and for subscribers.
            if(group.getEnabled() == 1 || AppSettings.isSubscribed) priceText.setVisibility(View.INVISIBLE);
            else{
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(PriceFormatter.format(group.getPrice()));
            }
            if(group.getCover().startsWith("gs://")){
                image.setCenterInside();
                image.setImageDrawable(loadingDrawable);
                // Loads are skipped during a fast fling; the rebind when scrolling stops requests
                // them again.
                if(!scrolling || smallScroll){
                    Intent intent = new Intent();
                    intent.setAction("com.elvalia.crossstitch.download_task_action");
                    intent.putExtra("tid", Long.parseLong(group.getCover().substring(5)));
                    intent.putExtra("gid", group.getId());
                    getContext().sendBroadcast(intent);
                }
            }else{
                // A cached bitmap is shown at once; otherwise the loading image shows until the
                // loader displays the cover.
                Bitmap bmp = imageLoader.getBitmap(group.getCover());
                if(bmp != null){
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setImageBitmap(bmp);
                }else{
                    image.setCenterInside();
                    image.setImageDrawable(loadingDrawable);
                    if(!scrolling || smallScroll) {
                        imageLoader.display(group.getCover(), image);
                    }
                }
            }
        }
    }

    /**
     * Binds one recommended app to an ad slot and opens that app on click.
     */
    class AdItemHolder extends BaseItemHolder implements View.OnClickListener {

        private TextView nameText, infoText;
        private ImageView image;
        private int position;

        AdItemHolder(View itemView) {
            super(itemView);
            View mask = itemView.findViewById(R.id.mask);
            mask.setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            infoText = (TextView) itemView.findViewById(R.id.info_text);
            image = (ImageView) itemView.findViewById(R.id.image);
        }

        @Override
        public void onClick(View v) {
            recommendedApps.openApp(getActivity(), position);
        }

        /**
         * position is the app index from positionMap. When no app exists there, the row keeps
         * whatever it showed before.
         */
        void bind(int position){
            this.position = position;
            PackageInfo info = recommendedApps.getApp(position);
            if(info != null){
                // A zero image resource means the app has no picture, so no image is loaded.
                if(info.getImg() != 0) {
                    imageLoader.displayResource(getResources(), info.getImg(), image);
                }
                nameText.setText(info.getName());
                infoText.setText(info.getTitle());
            }
        }
    }
}
