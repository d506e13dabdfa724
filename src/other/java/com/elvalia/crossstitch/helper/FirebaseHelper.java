/*
 * Central hub between Firebase and the app's local stores. Construction creates the database
 * services and registers for auth changes. It also starts single reads of the promo discounts,
 * campaign, config and views nodes, and fetches Remote Config for the coin-center settings. On
 * sign-in it loads the user's cloud record through UserDataListener and watches
 * users/<uid>/invited, crediting coins for friends who joined. It also runs DownloadTask rows as
 * background downloads and writes the resulting paths back to groups and works. UI code hears
 * results through the optional Handler and through broadcasts on the application context.
 */
package com.elvalia.crossstitch.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.bean.User;
import com.elvalia.crossstitch.config.market.CoinCenter;
import com.elvalia.crossstitch.config.market.Gift;
import com.elvalia.crossstitch.config.market.PromoInfo;
import com.elvalia.crossstitch.config.market.Subscribe;
import com.elvalia.crossstitch.dao.model.DownloadTask;
import com.elvalia.crossstitch.dao.model.Group;
import com.elvalia.crossstitch.dao.model.Work;
import com.elvalia.crossstitch.service.CategoryService;
import com.elvalia.crossstitch.service.DownloadTaskService;
import com.elvalia.crossstitch.service.GalleryService;
import com.elvalia.crossstitch.service.GroupService;
import com.elvalia.crossstitch.service.WorkRepository;
import com.elvalia.crossstitch.util.AppConfig;
import com.elvalia.crossstitch.util.AppConstants;
import com.elvalia.crossstitch.util.CoinStore;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.photogameutil.concurent.BackgroundTask;
import com.elvalia.photogameutil.concurent.TaskExecutor;
import com.elvalia.photogameutil.core.FileDownloader;
import com.elvalia.photogameutil.core.JsonFiles;
import com.elvalia.photogameutil.core.PreferenceStore;

import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class FirebaseHelper implements FirebaseAuth.AuthStateListener {
    /**
     * Log tag shared with the listener classes in this package.
     */
    static final String TAG = FirebaseHelper.class.getSimpleName();
    /**
     * Remote Config key whose value is the coin-center JSON parsed into CoinCenter.
     */
    private static final String COIN_CENTER_PARAMS =
            "coin_center_params";
    /**
     * Signed-in user cached statically; set on auth change or lazily by getUser, and cleared on
     * sign-out.
     */
    private static User user;

    /**
     * Short date in the default locale; its output is the per-day key compared against
     * refresh_works.
     */
    DateFormat SDF = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * These services are package-private so the update and sync tasks can reach them through their
     * listener's helper reference.
     */
    WorkRepository workService;
    GroupService groupService;
    GalleryService galleryService;
    CategoryService categoryService;
    DownloadTaskService downloadTaskService;
    /**
     * Created once and reused; each call to addInvitedValueListener moves it to the current user's
     * invited node.
     */
    private ValueEventListener invitedValueListener;

    /**
     * Ids of DownloadTask rows already queued, so the same task is not started twice; an id leaves
     * the set on success or failure. The set is static and init replaces it.
     */
    private static Set<Long> taskIds;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Optional UI handler; it is null before setHandler and after detachListener, and every sender
     * checks for null first.
     */
    Handler handler;
    /**
     * Application context, used for preferences, strings and broadcasts.
     */
    Context context = CrossStitchApplication.getInstance();
    /**
     * Reference the invited listener is attached to, kept so that listener can be removed again.
     */
    private DatabaseReference databaseReference;
    /**
     * Name of each invited friend by position in the latest invited list; an entry stays null
     * where the lookup failed or found no name.
     */
    private String[] invitedFriendsId;
    /**
     * One flag per invited friend, set when that friend's name lookup ends either way.
     */
    private boolean[] invitations;
    /**
     * Tied to the Looper of the thread that constructs the helper. It does nothing until every
     * invitation flag is set, then broadcasts invite_action with the coins earned and a sentence
     * naming friends.
     */
    public class InvitationMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            boolean finished = true;
            for (boolean temp : invitations) {
                finished &= temp;
            }

            if (finished) {
                List<String> names = new ArrayList<>(invitedFriendsId.length);
                for (String name1 : invitedFriendsId) {
                    if (name1 != null) {
                        names.add(name1);
                    }
                }

                // The wording depends on resolved names versus total invitees. No names gives the
                // generic friend or friends text, and one name of one invitee gives the bare name.
                // Otherwise up to two names lead and the rest are counted: 5 invitees with 3 names
                // gives "A,B" and 3 others.
                String msgText;
                if (names.size() == 0) {
                    msgText = invitedFriendsId.length == 1 ?
                            context.getString(R.string.inviter_friend) :
                            context.getString(R.string.inviter_friends);
                } else if (names.size() == 1) {
                    msgText = invitedFriendsId.length == 1 ?
                            names.get(0) : String.format(context.getString(R.string.inviter_others), names.get(0), invitedFriendsId.length - 1);
                } else if (names.size() == 2) {
                    if (invitedFriendsId.length == 2) {
                        msgText = String.format(context.getString(R.string.inviter_and), names.get(0), names.get(1));
                    } else {
                        String nameText = names.get(0) + "," + names.get(1);
                        msgText = String.format(context.getString(R.string.inviter_others), nameText, invitedFriendsId.length - 2);
                    }
                } else if (names.size() == 3) {
                    // With exactly three names and three invitees, the first two are joined with a
                    // comma and the third with inviter_and.
                    if (invitedFriendsId.length == 3) {
                        String nameText = names.get(0) + "," + names.get(1);
                        msgText = String.format(context.getString(R.string.inviter_and), nameText, names.get(2));
                    } else {
                        String nameText = names.get(0) + "," + names.get(1);
                        msgText = String.format(context.getString(R.string.inviter_others), nameText, invitedFriendsId.length - 2);
                    }
                } else {
                    String nameText = names.get(0) + "," + names.get(1);
                    msgText = String.format(context.getString(R.string.inviter_others), nameText, invitedFriendsId.length - 2);
                }

                Intent intent = new Intent();
                intent.setAction(context.getString(R.string.invite_action));
                // The coins match what the invited listener credits: one inviteCoins per entry,
                // resolved or not.
                intent.putExtra("coins", invitations.length * AppConstants.inviteCoins);
                intent.putExtra("name", msgText);

                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Debounces the per-friend lookups, since each completion resets a delayed message 0 of 200
     * ms.
     */
    private Handler myHandler = new InvitationMessageHandler();

    /**
     * All Firebase reads and the auth listener are registered during construction, so creating a
     * helper starts network work immediately.
     */
    public FirebaseHelper() {
        init();
    }

    /**
     * Starts four independent single-shot reads; nothing orders their callbacks relative to each
     * other.
     */
    private void addConfigValueListener() {
        FirebaseDatabase.getInstance().getReference()
                .child("config").child("promo").child("discounts")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "onCancelled");
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue()!=null){
                            if(dataSnapshot.child("time_zone")!=null && dataSnapshot.child("start_date")!=null && dataSnapshot.child("end_date")!=null ){
                                // promos is emptied before parsing, so a failed parse or a window
                                // that has not begun or has ended leaves no discounts.
                                AppConfig.promos.clear();
                                try{
                                    // Dates are parsed in the formatter's default zone, then
                                    // shiftTimeZone keeps their clock fields but reads them in
                                    // time_zone, so the window follows the configured zone's wall
                                    // time.
                                    SimpleDateFormat sdf = new SimpleDateFormat((String)dataSnapshot.child("time_format").getValue());
                                    TimeZone fromTimeZone = TimeZone.getTimeZone((String)dataSnapshot.child("time_zone").getValue());
                                    TimeZone toTimeZone = sdf.getTimeZone();

                                    Date startDate = sdf.parse((String)dataSnapshot.child("start_date").getValue());
                                    startDate = shiftTimeZone(startDate, toTimeZone, fromTimeZone);
                                    Date endDate = sdf.parse((String)dataSnapshot.child("end_date").getValue());
                                    endDate = shiftTimeZone(endDate, toTimeZone, fromTimeZone);
                                    Date today = new Date();
                                    // Both ends of the window are inclusive.
                                    if(today.getTime()>=startDate.getTime() && today.getTime()<=endDate.getTime()){
                                        DataSnapshot packages = dataSnapshot.child("packages");
                                        for (DataSnapshot snapshot : packages.getChildren()) {
                                            String regular = (String)snapshot.child("regular_name").getValue();
                                            String discount = (String)snapshot.child("discount_name").getValue();
                                            Long ratio = (Long)snapshot.child("ratio").getValue();
                                            // Keyed by the regular product name; ratio must be
                                            // stored as a whole number for the Long cast to
                                            // succeed.
                                            AppConfig.promos.put(regular, new PromoInfo(discount, ratio));
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });


        FirebaseDatabase.getInstance().getReference()
                .child("config").child("promo").child("campaign")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "onCancelled");
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue()!=null){
                            if(dataSnapshot.child("time_zone")!=null && dataSnapshot.child("start_date")!=null && dataSnapshot.child("end_date")!=null){
                                try{
                                    SimpleDateFormat sdf = new SimpleDateFormat((String)dataSnapshot.child("time_format").getValue());
                                    TimeZone fromTimeZone = TimeZone.getTimeZone((String)dataSnapshot.child("time_zone").getValue());
                                    TimeZone toTimeZone = sdf.getTimeZone();

                                    Date startDate = sdf.parse((String)dataSnapshot.child("start_date").getValue());
                                    startDate = shiftTimeZone(startDate, toTimeZone, fromTimeZone);
                                    Date endDate = sdf.parse((String)dataSnapshot.child("end_date").getValue());
                                    endDate = shiftTimeZone(endDate, toTimeZone, fromTimeZone);
                                    Date today = new Date();
                                    if(today.getTime()>=startDate.getTime() && today.getTime()<=endDate.getTime()){
                                        AppConfig.campaign.setStartDate(startDate.toString());
                                        AppConfig.campaign.setEndDate(endDate.toString());
                                        AppConfig.campaign.setName((String)dataSnapshot.child("name").getValue());
                                        AppConfig.campaign.setImageUrl((String)dataSnapshot.child("image_url").getValue());
                                        AppConfig.campaign.setButtonLink((String)dataSnapshot.child("button_link").getValue());
                                        AppConfig.campaign.setIntervalHour(Double.parseDouble((String)dataSnapshot.child("interval_hour").getValue()));

                                        // English text is the default; for any other device
                                        // language, a child keyed by that lowercase language code
                                        // replaces it.
                                        AppConfig.language =  Locale.getDefault().getLanguage().toLowerCase();
                                        AppConfig.campaign.setButtonText((String)dataSnapshot.child("button_text").child("en").getValue());
                                        AppConfig.campaign.setSaleText((String)dataSnapshot.child("sale_text").child("en").getValue());

                                        if(!AppConfig.language.equals("en")){
                                            DataSnapshot buttonText = dataSnapshot.child("button_text");
                                            for (DataSnapshot snapshot : buttonText.getChildren()) {
                                                if(snapshot.getKey().equals(AppConfig.language))    AppConfig.campaign.setButtonText((String)snapshot.getValue());
                                            }
                                            DataSnapshot saleText = dataSnapshot.child("sale_text");
                                            for (DataSnapshot snapshot : saleText.getChildren()) {
                                                if(snapshot.getKey().equals(AppConfig.language))    AppConfig.campaign.setSaleText((String)snapshot.getValue());
                                            }
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }


                        // Message 10 asks to show the campaign and 9 says not to; one of them is
                        // sent even when the read failed, using whatever campaign state exists.
                        if(handler!=null){
                            if(!AppConfig.campaign.isDismissed()){
                                // The preference holds the epoch millis of the last showing, with
                                // 0 meaning never shown.
                                long showedInterval = PreferenceStore.getLong(context, AppConfig.campaign.getPreferenceKey(), 0l);
                                if(showedInterval==0){
                                    handler.sendEmptyMessage(10);
                                }else{
                                    long nowInterval = System.currentTimeMillis();
                                    // Hours since the last showing are compared with
                                    // interval_hour: shown 30 hours ago with a 24-hour interval
                                    // gives 30.0 >= 24, so message 10.
                                    if( TimeUnit.MILLISECONDS.toSeconds(nowInterval- showedInterval)/60.0/60.0>=AppConfig.campaign.getIntervalHour())
                                        handler.sendEmptyMessage(10);
                                    else
                                        handler.sendEmptyMessage(9);
                                }
                            }else{
                                handler.sendEmptyMessage(9);
                            }
                        }
                    }
                });

        // The version and language values under config drive ConfigValueListener.
        FirebaseDatabase.getInstance().getReference()
                .child("config")
                .addListenerForSingleValueEvent(new ConfigValueListener(this));

        FirebaseDatabase.getInstance().getReference()
                .child("views").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "views --> onCancelled " + databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child of views is stored as a preference string under its own key, and
                // unchanged values are not rewritten.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String name = snapshot.getKey();
                    String value = (String) snapshot.getValue();
                    String orig = PreferenceStore.getString(context, name, null);
                    if (orig == null || !orig.equals(value)) {
                        PreferenceStore.putString(context, name, value);
                    }
                }
            }
        });
    }

    /**
     * Watches users/<uid>/invited continuously. The listener object is created on the first call
     * and moved to the given user's reference on each call.
     */
    private void addInvitedValueListener(String uid) {
        // The listener is removed from the previous user's reference first, so only one node is
        // watched at a time.
        detachValueListener();
        databaseReference = FirebaseDatabase.getInstance()
                .getReference().child("users")
                .child(uid).child("invited");

        if (invitedValueListener == null) {
            invitedValueListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "addInvitedValueListener onCancelled " + databaseError.getMessage());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object value = dataSnapshot.getValue();
                    // The value is a comma-separated list of uids; the removeValue below fires
                    // this again with null, which this check ignores.
                    if (value != null && user != null && !"".equals(value)) {
                        String[] items = ((String) value).split(",");
                        invitedFriendsId = new String[items.length];
                        // Each batch gets fresh arrays; callbacks from an older batch whose
                        // position lies past the new length are ignored.
                        invitations = new boolean[items.length];

                        processAcceptedInvitations(items);

                        ActivityHelper.refreshInvite(context);

                        // Coins are credited at once for every uid in the list, before any name is
                        // known.
                        CoinStore.addCoins(items.length * AppConstants.inviteCoins);

                        // Clearing the node marks the batch as handled, so it is not credited
                        // again.
                        FirebaseDatabase.getInstance()
                                .getReference().child("users")
                                .child(user.getUid()).child("invited").removeValue();
                    }
                }
            };
        }
        databaseReference.addValueEventListener(invitedValueListener);
    }

    /**
     * Looks up users/<uid>/name for each invited uid; each result fills its slot and marks it
     * done, and a cancelled read marks it done with no name.
     */
    private void processAcceptedInvitations(final String[] items) {
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference().child("users");
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            ValueEventListener temp = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The position check covers arrays already replaced by a newer batch with
                    // fewer entries.
                    if (position < invitations.length) {
                        invitations[position] = true;
                        myHandler.removeMessages(0);
                        myHandler.sendEmptyMessageDelayed(0, 200);
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (position < invitations.length) {
                        invitedFriendsId[position] = (String) dataSnapshot.getValue();
                        invitations[position] = true;

                        myHandler.removeMessages(0);
                        myHandler.sendEmptyMessageDelayed(0, 200);
                    }
                }
            };

            userReference.child(items[i]).child("name").addListenerForSingleValueEvent(temp);
        }
    }

    /**
     * Fetch settings stay at their defaults, the bundled XML supplies fallback values, and then a
     * fetch starts.
     */
    private void addRemoteConfigListener() {

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteValues();
    }

    /**
     * Does nothing until both a listener and a reference exist.
     */
    private void detachValueListener() {
        if (invitedValueListener != null && databaseReference != null) {
            databaseReference.removeEventListener(invitedValueListener);
        }
    }

    /**
     * Type 1 targets a group cover and sends message 6 with the group id. Any other type targets a
     * work, where a path ending in png is the pixel image and the decoded bitmap sets the work's
     * size. Either way a groupwork_update broadcast follows and the task is marked finished.
     */
    private void downloadTaskCompleted(DownloadTask downloadTask, String path) {
        if (downloadTask.getType() == 1) {   // group cover
            Group group = groupService.getGroup(downloadTask.getTargetId());
            group.setCover(path);
            groupService.updateGroup(group);

            Message message = new Message();
            message.what = 6;
            Bundle data = new Bundle();
            data.putLong("id", downloadTask.getTargetId());
            message.setData(data);

            if(handler!=null){
                handler.sendMessage(message);
            }
        } else {
            Work work = workService.getWork(downloadTask.getTargetId());
            if (path.endsWith("png")) { // pixel
                work.setPixelPath(path);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                work.setWidth(bitmap.getWidth());
                work.setHeight(bitmap.getHeight());
            } else {    // source
                work.setSourcePath(path);
            }
            workService.updateWork(work);
        }

        // The cover extra tells receivers whether id is a group id or a work id.
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.action_groupwork_update));
        intent.putExtra("cover", downloadTask.getType() == 1);
        intent.putExtra("id", downloadTask.getTargetId());
        context.sendBroadcast(intent);

        taskIds.remove(downloadTask.getId());
        downloadTaskService.finish(downloadTask);
    }

    /**
     * Values are read on completion, cancellation and failure, so AppConfig.coinCenter is filled
     * even when the fetch fails.
     */
    private void fetchRemoteValues() {
        mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        mFirebaseRemoteConfig.activate();
                    }
                    readValuesFromRemoteConfig();
                })
                .addOnCanceledListener(() -> readValuesFromRemoteConfig())
                .addOnFailureListener(e -> readValuesFromRemoteConfig());
    }

    /**
     * Lazily wraps FirebaseAuth's current user; returns null when nobody is signed in, and an
     * exception while building leaves user null.
     */
    public static User getUser() {
        if (user == null) {
            try {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if(currentUser==null) return null;

                user = new User(currentUser);
            } catch (Exception e) {
            }
        }

        return user;
    }

    /**
     * Services are created before any listener is registered, because the callbacks and tasks use
     * them.
     */
    private void init() {
        workService = new WorkRepository();
        groupService = new GroupService();
        galleryService = new GalleryService();
        categoryService = new CategoryService();
        downloadTaskService = new DownloadTaskService();

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        mFirebaseRemoteConfig =
                FirebaseRemoteConfig
                        .getInstance();
        firebaseAuth.addAuthStateListener(this);
        addConfigValueListener();
        addRemoteConfigListener();

        taskIds = new HashSet<>();
    }

    /**
     * An empty Remote Config value falls back to config/view/market/params.json under the files
     * directory.
     */
    private void readValuesFromRemoteConfig() {
        String params = mFirebaseRemoteConfig.getString(
                COIN_CENTER_PARAMS);


        if (TextUtils.isEmpty(params)) {
            File temp = new File(
                    CrossStitchApplication.getInstance().getFilesDir(), "config");

            JSONObject jsonObject =
                    JsonFiles.readJson(new File(temp, "view/market/params.json"));

            params = jsonObject.toString();
        }

        // A parse error is logged and leaves the previous coinCenter in place.
        try {
            AppConfig.coinCenter = new Gson().fromJson(params, CoinCenter.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gift and subscribe values are copied into AppConstants for the rest of the app.
        Gift gift = AppConfig.coinCenter.getGift();
        Subscribe subscribe = AppConfig.coinCenter.getSubscribe();

        AppConstants.giftCoins = gift.getCoins();
        AppConstants.giftClears = gift.getClears();
        AppConstants.giftImports = gift.getImports();
        AppConstants.subscribeActive = subscribe.isActive();

    }

    /**
     * Sets starting coins for a new cloud record: baseCoins, plus invitedBonus when invitedUId is
     * stored. That inviter's invited list then gets this uid appended, so "u1" becomes "u1,u2", or
     * the list is set to the uid when empty.
     */
    final void setUserCoins(final String uid) {
        int coins = AppConstants.baseCoins;
        final String invitedUId = PreferenceStore.getString(context, "invitedUId", null);
        if (invitedUId != null) {
            ActivityHelper.refreshInvite(context);
            coins += AppConstants.invitedBonus;
            FirebaseDatabase.getInstance()
                    .getReference().child("users")
                    .child(invitedUId).child("invited").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "setUserCoins onCancelled " + databaseError.getMessage());

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String value = (String) dataSnapshot.getValue();
                    if (value != null && !"".equals(value)) {
                        value += "," + uid;
                        FirebaseDatabase.getInstance().getReference()
                                .child("users").child(invitedUId).child("invited").setValue(value);
                    } else {
                        FirebaseDatabase.getInstance().getReference()
                                .child("users").child(invitedUId).child("invited").setValue(uid);
                    }
                }
            });
        }

        // Coins are added, message 0 sent and a coins dialog broadcast 500 ms later, all only
        // while a handler is attached.
        if (handler != null) {
            CoinStore.addCoins(coins);
            handler.sendEmptyMessage(0);
            final int finalCoins = coins;
            handler.postDelayed(() -> {
                Intent intent1 = new Intent();
                intent1.putExtra("coins", finalCoins);
                intent1.setAction(context.getString(R.string.action_coins_dialog));
                context.sendBroadcast(intent1);
            }, 500);
        }
    }

    /**
     * Keeps the wall-clock fields of date as seen in fromTimeZone and returns the instant with the
     * same fields in toTimeZone; 10:00 read in UTC becomes 10:00 in UTC+2, two hours earlier as an
     * instant.
     */
    private Date shiftTimeZone(Date date, TimeZone fromTimeZone, TimeZone toTimeZone){

        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(date);
        fromCal.setTimeZone(fromTimeZone);

        Calendar toCal = Calendar.getInstance();
        // Every field down to milliseconds is copied, so none of toCal's current time survives.
        int[] fields = new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
        for(int field: fields){
            int val = fromCal.get(field);
            toCal.set(field, val);
        }
        toCal.setTimeZone(toTimeZone);
        return toCal.getTime();
    }

    /**
     * Makes one read of users/<uid>; UserDataListener passes the snapshot to UserDataSyncTask.
     */
    private void updateUserFromReference(final FirebaseUser firebaseUser) {
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference().child("users");
        DatabaseReference reference = userReference.child(firebaseUser.getUid());
        ValueEventListener temp = new UserDataListener(this, firebaseUser, reference);
        reference.addListenerForSingleValueEvent(temp);
    }

    /**
     * Drops the handler and stops watching invitations.
     */
    public void detachListener() {
        handler = null;
        detachValueListener();
    }

    /**
     * Ignored when the id is already queued or the row is missing; targetId is set first so
     * completion knows which group or work to update.
     */
    public void downloadTask(long downloadTaskId, long targetId) {
        if (!taskIds.contains(downloadTaskId)) {
            final DownloadTask task = downloadTaskService.get(downloadTaskId);
            if (task != null) {
                task.setTargetId(targetId);
                TaskExecutor.getInstance().execute(new BackgroundTask(0) {
                    @Override
                    public void run() {
                        downloadTask(task);
                    }
                });
                taskIds.add(downloadTaskId);
            }
        }
    }

    private void downloadTask(final DownloadTask downloadTask) {
        // The URL must begin with serverUrl, and the rest becomes the relative path: serverUrl +
        // "a/b.png" lands in files/pixels_bitmap/a/b.png, while other extensions go under
        // source_bitmap.
        String file = downloadTask.getUrl().substring(AppConstants.serverUrl.length());
        file = context.getFilesDir().getAbsolutePath() + File.separator +
                (file.endsWith("png") ? "pixels_bitmap" : "source_bitmap")
                + File.separator + file;
        File temp = new File(file).getParentFile();
        if (!temp.exists()) {
            temp.mkdirs();
        }

        if (FileDownloader.download(downloadTask.getUrl(), new File(file))) {
            downloadTaskCompleted(downloadTask, file);
        } else {
            // A failed download leaves the row unfinished and clears the id, so it can be
            // requested again.
            taskIds.remove(downloadTask.getId());
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Signs out of Firebase, then of Google when Google login is recorded or option 1 is stored
     * and Play services exist. Otherwise it signs out of Facebook when Google login is off or
     * option 2 is stored.
     */
    public void logout(FragmentActivity activity) {
        FirebaseAuth.getInstance().signOut();

        // With nothing stored, the defaults mean Google login with option 1.
        int loginOption = PreferenceStore.getInt(context, "loginOption", 1);
        boolean withGoogle = PreferenceStore.getBoolean(context, "loginWithGoogle", Boolean.TRUE);
        boolean hasGooglePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;

        if (withGoogle || loginOption == 1) {
            if (hasGooglePlay) {
                try {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(context.getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build();
                    GoogleSignIn.getClient(activity, gso).signOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning here keeps the Facebook logout from running after a Google sign-out.
                return;
            }
        }

        if (!withGoogle || loginOption == 2) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Fires on each sign-in and sign-out. A sign-in syncs the cloud record, caches the user,
     * clears invitePending when the stored invitedUId is this user's own uid, and starts watching
     * invitations. A sign-out clears the user. Both send action_auth_state_changed, with the user
     * extra only when signed in.
     */
    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        Intent intent = new Intent();
        if (firebaseUser != null) {
            updateUserFromReference(firebaseUser);
            user = new User(firebaseUser);

            if (AppConstants.invitePending) {
                String invitedUId = PreferenceStore.getString(context, "invitedUId", null);
                if (firebaseUser.getUid().equals(invitedUId)) {
                    AppConstants.invitePending = false;
                }
            }

            intent.putExtra("user", user);

            addInvitedValueListener(firebaseUser.getUid());
        } else {
            user = null;
            detachValueListener();
        }

        intent.setAction(context.getString(R.string.action_auth_state_changed));
        context.sendBroadcast(intent);
    }

}
