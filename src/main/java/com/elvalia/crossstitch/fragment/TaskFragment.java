/*
 * Only stores the two helper references; it neither creates nor stops them. Each getter returns
 * null until its setter has been called on this instance.
 */
package com.elvalia.crossstitch.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.elvalia.crossstitch.manager.RecommendedApps;
import com.elvalia.crossstitch.manager.UserSyncManager;

/**
 * Headless fragment kept across recreation, so MainActivity's long-lived helpers survive it.
 */
public class TaskFragment extends Fragment {

    private RecommendedApps recommendedApps;
    private UserSyncManager userSyncManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the references it holds, through activity recreation.
        setRetainInstance(true);
    }

    public RecommendedApps getRecommendedApps() {
        return recommendedApps;
    }

    public void setRecommendedApps(RecommendedApps recommendedApps) {
        this.recommendedApps = recommendedApps;
    }

    public UserSyncManager getUserSyncManager() {
        return userSyncManager;
    }

    public void setUserSyncManager(UserSyncManager userSyncManager) {
        this.userSyncManager = userSyncManager;
    }
}
