package com.elvalia.crossstitch.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.elvalia.crossstitch.manager.RecommendedApps;
import com.elvalia.crossstitch.manager.UserSyncManager;

/**
 * Headless fragment kept across recreation, so MainActivity's long-lived helpers survive it.
 */
public class TaskFragment extends Fragment {

    private RecommendedApps taskSession;
    private UserSyncManager taskRunner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public RecommendedApps getTaskSession() {
        return taskSession;
    }

    public void setTaskSession(RecommendedApps taskSession) {
        this.taskSession = taskSession;
    }

    public UserSyncManager getTaskRunner() {
        return taskRunner;
    }

    public void setTaskRunner(UserSyncManager taskRunner) {
        this.taskRunner = taskRunner;
    }
}
