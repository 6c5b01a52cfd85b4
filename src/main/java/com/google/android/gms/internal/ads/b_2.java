package com.google.android.gms.internal.ads;

/**
 * Outlined scale helper of the app: a * b / c + d.
 */
public final class b_2 {
    public static int a(int a, int b, int c, int d) {
        return a * b / c + d;
    }
}
