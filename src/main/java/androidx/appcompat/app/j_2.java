package androidx.appcompat.app;

/**
 * Outlined string builder helper of the app.
 */
public final class j_2 {
    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }
}
