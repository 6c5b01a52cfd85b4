package androidx.appcompat.widget;

/**
 * Outlined sum helper of the app.
 */
public final class c_2 {
    public static int a(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
