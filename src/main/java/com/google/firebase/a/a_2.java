/*
 * Wraps an ah instance, which the constructor passes to com.google.android.gms.common.internal.c.a
 * before storing. The static a(Context) returns ah.a(context).n(), and a(String, Bundle) forwards
 * both arguments to a.m().a.
 */
package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.ah;

public final class a_2 {
    private final ah a;

    public a_2(ah a) {
        com.google.android.gms.common.internal.c.a(a);
        this.a = a;
    }

    public static a_2 a(Context context) {
        a_2 result = ah.a(context).n();
        return result;
    }

    public static class c {
    }

    public static class b {
    }

    public static class a_3 {
    }

    public void a(String s, Bundle bundle) {
        a.m().a(s, bundle);
    }
}
