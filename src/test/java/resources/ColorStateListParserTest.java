/*
 * Tests ColorStateListParser.createFromXml on the app's state_text colour list, both without a
 * theme and with a new one. Each state set must give the colour of the first item that matches,
 * with the alpha scaled. An XML root that is not a selector must throw XmlPullParserException.
 */
package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.R.attr;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.dalrevan.SiyuWar_Lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListParserTest {
    final Resources res = RuntimeEnvironment.getApplication().getResources();

    ColorStateList parse(int id, Resources.Theme theme) throws Exception {
        XmlResourceParser parser = res.getXml(id);
        // Moves the parser to the root element, the position where createFromXml expects to start.
        while (parser.next() != XmlPullParser.START_TAG) { }
        return ColorStateListParser.createFromXml(res, parser, Xml.asAttributeSet(parser), theme);
    }

    @Test
    public void itemsGiveTheirColourPerStateWithAlphaScaled() throws Exception {
        Resources.Theme theme = res.newTheme();
        for (Resources.Theme t : new Resources.Theme[] {null, theme}) {
            ColorStateList list = parse(R.color.state_text, t);
            // app:alpha 0.5 on an opaque colour: round(255 * 0.5) = 128; pressed+disabled also
            // fits the second item, but the first one listed wins
            assertEquals(0x80112233, list.getColorForState(new int[] {attr.state_pressed}, 0));
            // android:alpha 0.25 wins over app:alpha 0.5: round(0x80 * 0.25) = 0x20
            assertEquals(0x20445566, list.getColorForState(new int[0], 0));
            // the default item matches every state the others reject, alpha untouched
            assertEquals(0xFF778899, list.getColorForState(new int[] {attr.state_enabled}, 0));
        }
    }

    @Test
    public void rootOtherThanSelectorIsRejected() {
        // A layout's root is not a selector, so parsing must fail.
        assertThrows(XmlPullParserException.class, () -> parse(R.layout.main, null));
    }
}
