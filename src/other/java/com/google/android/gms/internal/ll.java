/*
 * Combines ns and nv with accessors for an Activity, a Context and several other values. It
 * defines no behaviour: implementers supply every method.
 */
package com.google.android.gms.internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.internal.bo;

import java.util.Map;

@bre
public interface ll extends ns, nv {
    void a(mx item);

    void a(String name, Map<String, ?> values);

    lc a();

    void a(boolean value);

    mx b();

    bfk c();

    Activity d();

    bo e();

    Context getContext();

    void h();

    String i();

    bfl j();

    zzakd k();

    int l();

    int m();

    void setBackgroundColor(int color);
}
