/*
 * Keeps local user state in step with the signed-in Firebase account, driven by the auth state
 * listener registered at construction. On sign-in it merges the remote user record with local
 * coins, counts and active groups, starts listening for invite rewards, and broadcasts the new
 * user. On sign-out it clears the user and stops that listener. A user record missing from the
 * database is created from local stats and may credit an invite reward to both the new user and
 * the inviter. An optional Handler set by the owner receives message 0 after coin changes and
 * message 1 carrying newly enabled group ids; detach clears the handler and the invite listener.
 */
package com.elvalia.crossstitch.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elvalia.crossstitch.bean.User;
import com.elvalia.crossstitch.bean.UserData;
import com.elvalia.crossstitch.repository.CategoryRepository;
import com.elvalia.crossstitch.repository.GroupRepository;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.UserStats;

import java.util.HashSet;
import java.util.Set;

public class UserSyncManager implements GoogleApiClient.OnConnectionFailedListener,
        FirebaseAuth.AuthStateListener {

    /**
     * Shared across instances. It is set and cleared by auth callbacks and filled on demand by
     * getCurrentUser.
     */
    private static User currentUser;
    private static Set<Long> inviteIds;

    private Context context;
    private WorkRepository workRepository;
    private GroupRepository groupRepository;
    private CategoryRepository categoryRepository;
    private Handler handler;

    private DatabaseReference inviteRef;
    private ValueEventListener inviteListener;

    private FirebaseAuth auth;

    public UserSyncManager() {
        context = CrossStitchApplication.getInstance();
        initServices();
    }

    private void initServices() {
        workRepository = new WorkRepository();
        groupRepository = new GroupRepository();
        categoryRepository = new CategoryRepository();
        auth = FirebaseAuth.getInstance();
        auth.addAuthStateListener(this);
        listenConfig();

        inviteIds = new HashSet<>();
    }

    private void listenConfig() {
        FirebaseDatabase.getInstance().getReference().child("config").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    public void detach() {
        // After this, sync results still update stats and the database, but no messages are
        // posted.
        handler = null;
        removeInviteListener();
    }

    private void removeInviteListener() {
        if (inviteListener != null && inviteRef != null) {
            inviteRef.removeEventListener(inviteListener);
        }
    }

    // Rewards this user for the invites recorded under their "invited" node
    private void listenInvites(String uid) {
        // The invited node holds a comma-separated list of uids, appended by grantInviteReward on
        // the invited users' devices.
        inviteRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid).
                child("invited");
        if (inviteListener == null) {
            inviteListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object value = dataSnapshot.getValue();

                    // A missing or empty value is ignored, which also covers the callback fired
                    // after the removal below.
                    if (value != null && currentUser != null && (!"".equals(value))) {
                        String vals = (String) value;
                        String[] arr = vals.split(",");
                        InviteEvents.logInviteReward();
                        // Each listed uid is worth inviteCoinsPerUser coins; for example, "a,b,c"
                        // pays three times that amount.
                        final int coins = arr.length * AppSettings.inviteCoinsPerUser;
                        UserStats.addCoins(coins);//+credit
                        // Tells the open editor (InviterDialog) with the first friend's name
                        FirebaseDatabase.getInstance().getReference().child("users").child(arr[0]).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot name) {
                                // The broadcast waits for the first friend's name lookup and sends
                                // an empty name when none is stored.
                                context.sendBroadcast(new Intent("com.elvalia.crossstitch.invite_action").putExtra("coins", coins)
                                        .putExtra("name", name.getValue() == null ? "" : (String) name.getValue()));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                        // Removing the list after crediting means each invited uid pays out only
                        // once.
                        FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).child("invited").removeValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            inviteRef.addValueEventListener(inviteListener);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // Sync starts before currentUser is replaced, but its work runs later in database
        // callbacks. The broadcast carries the user extra only when signed in.
        FirebaseUser user = firebaseAuth.getCurrentUser();
        Intent intent = new Intent();
        if (user != null) {  // User is signed in
            syncUserData(user);
            currentUser = new User(user);
            intent.putExtra("user", currentUser);

            listenInvites(user.getUid());
        } else { // User is signed out
            currentUser = null;
            removeInviteListener();
        }
        intent.setAction("com.elvalia.crossstitch.on_auth_state_changed_action");
        context.sendBroadcast(intent);
    }

    private void syncUserData(final FirebaseUser firebaseUser) {
        final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(firebaseUser.getUid());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserData user = dataSnapshot.getValue(UserData.class);
                        // firstLogin is read and then cleared in memory and in preferences, so
                        // only the first sync after sign-in copies remote values into local stats.
                        boolean justLogin = Settings.firstLogin;
                        Settings.firstLogin = false;
                        PrefsUtil.putBoolean(context, "first_login", false);

                        if (user == null) {// The user doesn't exist in DB
                            user = new UserData();
                            user.setCoins(UserStats.getCoins());
                            user.setGroups(groupRepository.listActiveGroupIds());
                            user.setImports(UserStats.getImportNum());
                            user.setClears(UserStats.getClearNum());
                            user.setName(firebaseUser.getDisplayName());
                            userRef.setValue(user);

                            // Creating the record is what triggers the invite reward, so it
                            // happens once per account.
                            grantInviteReward(firebaseUser.getUid());

                        } else {  // The user exists in DB
                            UserStats.setRemoteCoins(user.getCoins());
                            // Coins merge by keeping the larger value; for example, remote 500 and
                            // local 300 give 500 for the record and, on first login, for local
                            // stats as well.
                            int coins = Math.max(user.getCoins(), UserStats.getCoins());
                            Set<Integer> groupIds = groupRepository.listActiveGroupIds();
                            Set<Integer> newIds = user.getGroups();

                            // Collect the remote groups that are not active locally yet
                            HashSet<Integer> newToUser = new HashSet<>();
                            for (Integer id : newIds) {
                                // Null ids are skipped. groupIds grows into the union of local and
                                // remote groups, which is written back below.
                                if (id != null && !groupIds.contains(id)) {
                                    groupIds.add(id);
                                    newToUser.add(id);
                                }
                            }

                            // Local imports, clears and groups are raised only on first login;
                            // later syncs just push the merged record.
                            if (justLogin) {
                                UserStats.setCoins(coins);
                                UserStats.setImportNum(Math.max(user.getImports(), UserStats.getImportNum()));
                                UserStats.setClearNum(Math.max(user.getClears(), UserStats.getClearNum()));
                                groupRepository.enableGroups(newToUser);

                                UserStats.synced = true;
                                Message message = new Message();
                                message.what = 1;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("set", newToUser);
                                message.setData(bundle);

                                if (handler != null) {
                                    // Message 0 signals that coins changed, and message 1 carries
                                    // the newly enabled ids under "set".
                                    handler.sendEmptyMessage(0);
                                    handler.sendMessage(message);// pass the new group ids
                                }
                            }
                            // The merged coins and groups are written back on every sync, not only
                            // on first login.
                            user.setCoins(coins);
                            user.setGroups(groupIds);
                            userRef.setValue(user);
                        }

                    }
                }).start();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
               //can't confirm whether the user has registered or not, do nothing
            }

        });
    }

    /**
     * Credits the new user a base amount, raised by inviteBonusCoins when an inviter uid is saved
     * in preferences. It also appends the new uid to that inviter's invited list, which the
     * inviter's listenInvites then pays out.
     */
    private void grantInviteReward(final String newUserUid) {

        int addition = 1800;
        final String inviterUid = PrefsUtil.getString(context, "invitedUId", null);

        // Record the new user under the inviter's "invited" node
        if (inviterUid != null) {// It's invited by another user
            InviteEvents.logInviteReward();
            addition = addition + AppSettings.inviteBonusCoins;
            FirebaseDatabase.getInstance().getReference().child("users").child(
                    inviterUid).child("invited").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Check if there is an existing user id saved before
                    final String uIds = (String) dataSnapshot.getValue();
                    final StringBuilder sb = new StringBuilder();
                    // Appends by reading and then writing: an existing "a" becomes "a,new", and a
                    // missing or empty value becomes just the new uid.
                    if (uIds != null && !"".equals(uIds)) {
                        sb.append(uIds);
                        sb.append(",");
                    }
                    sb.append(newUserUid);

                    FirebaseDatabase.getInstance().getReference().child("users").child(
                            inviterUid).child("invited").setValue(sb.toString());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    databaseError.getMessage();
                }
            });

        }

        // The local credit and the get-coins broadcast happen only while a handler is attached.
        if (handler != null) {
            UserStats.addCoins(addition);
            handler.sendEmptyMessage(0);
            Intent intent = new Intent();
            intent.putExtra("coins", addition);
            intent.setAction("com.elvalia.crossstitch.show_get_coins_dialog_action");
            context.sendBroadcast(intent);
        }
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    public static User getCurrentUser() {
        // Falls back to FirebaseAuth when no auth callback has filled the cache yet, and caches
        // the result.
        if (currentUser == null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                return null;
            }
            currentUser = new User(user);
        }
        return currentUser;
    }

}
