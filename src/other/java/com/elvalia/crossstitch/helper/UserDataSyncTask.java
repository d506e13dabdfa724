/*
 * Merges the signed-in user's cloud record with local coins, purchases and counters. With no cloud
 * record, local state is uploaded and starting coins are granted through setUserCoins. Otherwise
 * cloud and local values are combined by taking maxima and unions. The result is always written
 * back, but applied locally only when AppConfig.firstSync was set.
 */
package com.elvalia.crossstitch.helper;

import android.os.Bundle;
import android.os.Message;

import com.google.firebase.database.DataSnapshot;
import com.elvalia.crossstitch.bean.UserData;
import com.elvalia.crossstitch.util.AppConfig;
import com.elvalia.crossstitch.util.CoinStore;
import com.elvalia.photogameutil.concurent.BackgroundTask;
import com.elvalia.photogameutil.core.PreferenceStore;

import java.util.HashSet;
import java.util.Set;

public class UserDataSyncTask extends BackgroundTask {
    private final UserDataListener listener;
    private final DataSnapshot snapshot;

    public UserDataSyncTask(UserDataListener listener, int priority, DataSnapshot snapshot) {
        super(priority);

        this.listener = listener;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        UserData userData = snapshot.getValue(UserData.class);

        // firstSync is read and cleared together, so only the run right after it is set applies
        // cloud values locally.
        boolean cloudReady = AppConfig.firstSync;
        AppConfig.firstSync = false;
        PreferenceStore.putBoolean(listener.helper.context, "first_login", Boolean.FALSE);
        if (userData == null) {
            userData = new UserData();
            userData.setCoins(CoinStore.getCoins());
            userData.groupsSet(listener.helper.groupService.getOwnedIds());
            userData.galleriesSet(listener.helper.galleryService.getOwnedIds());
            userData.setImports(CoinStore.getImports());
            userData.setClears(CoinStore.getClears());
            userData.setName(listener.user.getDisplayName());
            listener.reference.setValue(userData);
            listener.helper.setUserCoins(listener.user.getUid());
        } else {
            CoinStore.setCloudCoins(userData.getCoins());

            // The larger balance wins: cloud 120 and local 80 give 120.
            int coins = Math.max(userData.getCoins(), CoinStore.getCoins());
            Set<Integer> owned = listener.helper.groupService.getOwnedIds();
            Set<Integer> purchase = userData.groupsSet();
            HashSet<Integer> addedGroups = new HashSet<>();
            // Purchases are merged into owned, and only the newly seen ids go into addedGroups for
            // saving and for the message.
            for (Integer serverId : purchase) {
                if (serverId != null && !owned.contains(serverId)) {
                    owned.add(serverId);
                    addedGroups.add(serverId);
                }
            }

            Set<Integer> ownedGalleries = listener.helper.galleryService.getOwnedIds();
            Set<Integer> purchaseGalleries = userData.galleriesSet();
            HashSet<Integer> addedGalleries = new HashSet<>();
            for (Integer serverId : purchaseGalleries) {
                if (serverId != null && !ownedGalleries.contains(serverId)) {
                    ownedGalleries.add(serverId);
                    addedGalleries.add(serverId);
                }
            }

            if (cloudReady) {
                CoinStore.setCoins(coins);
                CoinStore.setImports(Math.max(userData.getImports(), CoinStore.getImports()));
                CoinStore.setClears(Math.max(userData.getClears(), CoinStore.getClears()));

                listener.helper.groupService.saveOwnedIds(addedGroups);
                listener.helper.galleryService.saveOwnedIds(addedGalleries);

                CoinStore.changed = true;

                // Message 0 goes out first, then message 1 carrying the added group ids.
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putSerializable("set", addedGroups);
                message.setData(bundle);

                if (listener.helper.handler != null) {
                    listener.helper.handler.sendEmptyMessage(0);
                    listener.helper.handler.sendMessage(message);
                }
            }

            // The merged record goes back to the cloud even when it was not applied locally.
            userData.setCoins(coins);
            userData.groupsSet(owned);
            userData.galleriesSet(ownedGalleries);

            listener.reference.setValue(userData);
        }
    }
}
