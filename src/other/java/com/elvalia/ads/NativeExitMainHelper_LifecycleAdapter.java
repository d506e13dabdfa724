/*
 * Dispatches lifecycle events to a NativeExitMainHelper without reflection: callMethods skips
 * ON_ANY passes and forwards only ON_RESUME to the helper's onResume, gated by the
 * MethodCallsLogger when one is supplied.
 */
package com.elvalia.ads;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class NativeExitMainHelper_LifecycleAdapter implements GeneratedAdapter {

    final NativeExitMainHelper helper;

    NativeExitMainHelper_LifecycleAdapter(NativeExitMainHelper helper) {
        this.helper = helper;

    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogic = logger != null;
        // The helper declares no ON_ANY handler, so the ON_ANY pass of dispatch has nothing to
        // call.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // Without a logger the call is always dispatched; otherwise only once approved.
            if (!hasLogic || logger.approveCall("onResume", 1)) {
                helper.onResume();
                return;
            }
        }
    }
}
