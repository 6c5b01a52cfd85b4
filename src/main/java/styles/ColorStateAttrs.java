package styles;

import com.dalrevan.SiyuWar_Lite.R;

/**
 * Attributes read from each item of a color state list: color, alpha, and the app's own alpha.
 */
public final class ColorStateAttrs {
    public static final int[] styleable = { android.R.attr.color, android.R.attr.alpha, R.attr.alpha };
}
