/*
 * Inflates appcompat's borderless button drawable XML into a d and checks which child is current
 * for a pressed state and for a plain enabled state.
 */
package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StateListDrawableTest {
    @Test
    public void selectorPicksThePressedChildWhenPressedAndTheDefaultOtherwise() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // items: focused, pressed, and a default one without states
        XmlResourceParser parser = context.getResources().getXml(android.support.v7.appcompat.R.drawable.abc_btn_borderless_material);
        // Skips the document start and any other leading events, so the parser sits on the root
        // element's start tag when inflate reads it.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        d drawable = new d();
        drawable.inflate(context, context.getResources(), parser, Xml.asAttributeSet(parser), context.getTheme());

        // A true result means the state change changed the drawable; index 1 is the pressed item
        // in the order noted above.
        assertTrue(drawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}));
        assertEquals(1, drawable.getCurrentIndex());
        assertFalse(drawable.getCurrent() instanceof ColorDrawable);

        // Without state_pressed, only the stateless default item, index 2, matches.
        drawable.setState(new int[]{android.R.attr.state_enabled});
        assertEquals(2, drawable.getCurrentIndex());
        assertTrue(drawable.getCurrent() instanceof ColorDrawable);
    }
}
