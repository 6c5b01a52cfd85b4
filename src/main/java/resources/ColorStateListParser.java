package resources;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;

import com.dalrevan.SiyuWar_Lite.R;

import java.io.IOException;
import java.lang.reflect.Array;

import styles.ColorStateAttrs;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a ColorStateList from a selector whose direct item children each give a color, an
 * optional alpha and state attributes.
 */
public final class ColorStateListParser {
	

      public static ColorStateList createFromXml(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
		  throws IOException, XmlPullParserException {

		int type;

		// Parse out the root <selector> tag.
		final String name = parser.getName();
		if (!name.equals("selector")) {
	
			throw new XmlPullParserException(
                    parser.getPositionDescription() + ": invalid color state list tag " + name);
		}

		// Only <item> tags at this depth are read.
		int innerDepth = parser.getDepth() + 1;
		int depth;
		int color = 0xFFFF00FF;

		float alpha;
		int alphaAttr;
		int colorAttr;

		int numStateSpecs = 0;
		int[][] stateSpecList = new int[20][];
		int[] colorList = new int[20];

        final int[] itemAttrs = ColorStateAttrs.styleable;

		// Stops at the end of the document, or at the first end tag above innerDepth, which is the
		// one closing the selector.
		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
                ((depth = parser.getDepth()) >= innerDepth ||
                        type != XmlPullParser.END_TAG)) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			// Deeper elements and non-item tags are skipped, so nested markup never adds an entry.
			if (depth > innerDepth || !parser.getName().equals("item")) {
				continue;
			}

            final TypedArray a;

            if (theme == null) {
                a = r.obtainAttributes(attrs, itemAttrs);
            } else {
                a = theme.obtainStyledAttributes(attrs, itemAttrs, 0, 0);
            }

			// Parse all unique attributes out of the current item.
			alpha = 1.0f;

			colorAttr = 0;
			alphaAttr = 1;

			color = a.getColor(colorAttr, 0xFFFF00FF);

			// Index 1 wins. Index 2 is read only when index 1 is absent, and 1.0 is used when
			// neither is set.
			if (a.hasValue(alphaAttr)) {
				alpha = a.getFloat(alphaAttr, 1.0f);
			} else {
				if (a.hasValue(2)) {
					alpha = a.getFloat(2, 1.0f);
				}
			}

			a.recycle();

			// Parse all unique state specifiers from the current item.
			int[] stateSet;
			final int attrCount = attrs.getAttributeCount();
			stateSet = new int[attrCount];
			int numAttrs = 0;
			for (int i = 0; i < attrCount; i++) {
				final int stateResId = attrs.getAttributeNameResource(i);
				// Filter out attributes from the parse that will be used
				// later to select a color and/or alpha value to apply to
				// the base color, but do not affect selection.
				if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
						&& stateResId != R.attr.alpha) {
					final boolean isStateful = attrs
							.getAttributeBooleanValue(i, false);
					// A negative id means the state must be off, following the StateSet
					// convention.
					final int state = isStateful ?  stateResId:-stateResId;
					stateSet[numAttrs++] = state;
				}
			}
			// An item with only color and alpha keeps an empty set, which matches every state.
			stateSet = StateSet.trimStateSet(stateSet, numAttrs);

			// Scale the base color's alpha by the item alpha.
			final int finalColor = (Math.round(Color.alpha(color) * alpha) << 24)
					| (color & 0xFFFFFF);

			// Appends state spec and color, growing the arrays when full.
			final int N = numStateSpecs + 1;
			if (N > colorList.length) {
				// Capacity starts at 20 and doubles when full, so the 21st item grows both arrays
				// to 40.
				final int[] newColorList = new int[numStateSpecs <= 4 ? 8 : numStateSpecs * 2];
				System.arraycopy(colorList, 0, newColorList, 0, numStateSpecs);
				colorList = newColorList;
			}
			// Example: base 0x80FF0000 with item alpha 0.5 gives round(128 × 0.5) = 64, stored as
			// 0x40FF0000.
			colorList[numStateSpecs] = finalColor;
			if (N > stateSpecList.length) {
				final int[][] newStateSpecList = (int[][]) Array.newInstance(
						stateSpecList.getClass().getComponentType(), numStateSpecs > 4 ? numStateSpecs * 2
								: 8);
				System.arraycopy(stateSpecList, 0, newStateSpecList, 0,
						numStateSpecs);
				stateSpecList = newStateSpecList;
			}
			stateSpecList[numStateSpecs] = stateSet;
			numStateSpecs++;
		}

		// Trimmed to the item count, so a selector with no items yields an empty list. Order is
		// kept, because the first spec that fits a state wins.
		final int[] colors = new int[numStateSpecs];
		final int[][] stateSpecs = new int[numStateSpecs][];
		System.arraycopy(colorList, 0, colors, 0, numStateSpecs);
		System.arraycopy(stateSpecList, 0, stateSpecs, 0, numStateSpecs);

		return new ColorStateList(stateSpecs, colors);
	}
}
