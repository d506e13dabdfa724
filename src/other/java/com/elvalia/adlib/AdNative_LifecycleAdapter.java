/*
 * Forwards lifecycle events to an AdNative: ON_DESTROY calls onDestroy and ON_RESUME calls
 * onResume, each gated by the logger when present. The onAny pass is skipped.
 */
package com.elvalia.adlib;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AdNative_LifecycleAdapter implements GeneratedAdapter {
  final AdNative adNative;

  AdNative_LifecycleAdapter(AdNative adNative) {
    this.adNative = adNative;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("onDestroy", 1)) {
        adNative.onDestroy();
      }
      // Returning here keeps the destroy event from being checked against ON_RESUME.
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("onResume", 1)) {
        adNative.onResume();
      }
    }
  }
}
