/*
 * Holds mutable state in simple fields: a view set by d(View) and returned by f(); three flags set
 * and read through crossed names; a Bundle; and an object of type com.google.android.gms.ads.h.
 * The non-final View methods and e() do nothing here, so subclasses can override them.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.bre;

@bre
public class f {
    private View a;
    private boolean g;
    protected boolean b;
    protected boolean c_3;

    protected View e;
    protected Bundle d;
    private com.google.android.gms.ads.h f;

    public f() {
        // d starts as an empty Bundle, so c() only returns null if a(Bundle) was given null.
        d = new Bundle();
    }

    public void a(View view) {}

    public View d() {
        // Nothing in this class assigns e, so this returns null unless a subclass sets it.
        return e;
    }

    public void c(boolean value) {
        // c(boolean) stores into g, which h() reads; b(boolean) feeds b(); a(boolean) feeds a().
        this.g = value;
    }

    public void b(View view) {}

    public final View f() {
        return a;
    }

    public final boolean b() {
        return c_3;
    }

    public final boolean a() {
        return b;
    }

    public final void a(Bundle bundle) {
        this.d = bundle;
    }

    public void c(View view) {}

    public final void b(boolean value) {
        this.c_3 = value;
    }

    public final void a(boolean value) {
        this.b = value;
    }

    public final Bundle c() {
        return d;
    }

    public void e() {}

    public boolean h() {
        return g;
    }

    public final void a(com.google.android.gms.ads.h value) {
        this.f = value;
    }

    public final com.google.android.gms.ads.h g() {
        return f;
    }

    public void d(View view) {
        this.a = view;
    }
}
