/*
 * Forwards lifecycle events to an AdBanner. Only ON_DESTROY calls its onDestroy, and the onAny
 * pass is ignored.
 */
package com.elvalia.adlib;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AdBanner_LifecycleAdapter implements GeneratedAdapter {
  final AdBanner banner;

  AdBanner_LifecycleAdapter(AdBanner banner) {
    this.banner = banner;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // With a logger present, approveCall must accept the call before onDestroy runs.
      if (!hasLogger || logger.approveCall("onDestroy", 1)) {
        banner.onDestroy();
      }
    }
  }
}
