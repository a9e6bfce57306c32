/*
 * Exercises the style parser and what it produces. It covers a cascade style read from an assets
 * folder, and one fed in pieces through parseNextString and parseNextBuffer. It also covers the
 * draw attributes set on a vector object at a zoom level, tint functions, single declaration
 * styles and parse errors. A third test covers GLMapValue numbers, equality, truncation, spans and
 * the default locale order.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StylesTest {
    @Test
    public void styleFromAssets() {
        TestHost.start();
        GLMapStyleParser parser = new GLMapStyleParser(TestHost.context().getAssets(), "styles");
        GLMapVectorCascadeStyle style = parser.parseFromResources();
        assertArrayEquals(new String[]{"cafe", "town"}, style.getAllIconNames());

        GLMapStyleParser missing = new GLMapStyleParser(TestHost.context().getAssets(), "none");
        // A folder that does not exist gives null, and getError then reports ENOENT.
        assertNull(missing.parseFromResources());
        assertTrue(missing.getError().isSystemError(android.system.OsConstants.ENOENT));
    }

    @Test
    public void styleFromStringsAndDrawAttributes() {
        TestHost.start();
        GLMapLocaleSettings english = new GLMapLocaleSettings(new String[]{"en", "native"}, 0);
        GLMapStyleParser parser = new GLMapStyleParser();
        parser.setOptions(Map.of("night", "1"), false);
        assertArrayEquals(new String[]{"night"}, parser.getAllOptions());
        // The rule is split across two calls in the middle of its block, so the parser must carry
        // its state between chunks until finish.
        assertTrue(parser.parseNextString("[amenity=cafe]|z14-20 { icon-image: cafe; icon-tint: #ff0000; "));
        assertTrue(parser.parseNextBuffer("text: name; details-text: \"Open\"; }\n* { icon-scale: 2; }".getBytes()));
        GLMapVectorCascadeStyle style = parser.finish();
        assertNull(parser.getError());

        GLMapVectorObject cafe = GLMapVectorObject.createGeoPoint(new MapGeoPoint(50, 10));
        cafe.setValueForKey("amenity", "cafe");
        cafe.setValueForKey("name", "Kaffee");
        cafe.setValueForKey("name:en", "Coffee");
        // Zoom 16 lies inside z14-20, so the cafe rule matches. Under the en locale, text: name
        // takes name:en, and the * rule adds icon-scale 2.
        assertTrue(cafe.updateDrawAttributes(style, english, 16));
        GLMapVectorStyle attributes = cafe.drawAttributes;
        assertEquals("cafe", attributes.getIconName().getString());
        assertEquals(Color.RED, attributes.getIconTint());
        assertEquals(2, attributes.getIconScale(), 0);
        assertEquals("Coffee", attributes.getText().getString());
        assertEquals("Open", attributes.getDetailsText().getString());
        // Only details-text was set, so details-description stays null.
        assertNull(attributes.getDetailsDescription());

        GLMapVectorCascadeStyle zoomed = GLMapVectorCascadeStyle.createStyle("[amenity]|z14-20 { icon-image: cafe; icon-tint: #ff0000; }");
        // Zoom 10 lies outside z14-20, so nothing matches; the call returns false and clears
        // drawAttributes to null.
        assertFalse(cafe.updateDrawAttributes(zoomed, english, 10));
        assertNull(cafe.drawAttributes);
        // The tint function returns the style colour unchanged, and the suffix is appended to
        // tinted icon names, giving cafe-tinted.
        zoomed.setTintFunction((color, styleColor) -> styleColor, "-tinted");
        assertTrue(cafe.updateDrawAttributes(zoomed, english, 14));
        assertEquals("cafe-tinted", cafe.drawAttributes.getIconName().getString());
        // This style sets no icon-scale, so the scale is 1.
        assertEquals(1, cafe.drawAttributes.getIconScale(), 0);

        GLMapStyleParser broken = new GLMapStyleParser();
        // The extra closing brace makes the input invalid; finish then gives null and the error is
        // EILSEQ.
        broken.parseNextString("* { icon-image: a; } }");
        assertNull(broken.finish());
        assertTrue(broken.getError().isSystemError(GLMapError.EILSEQ));

        // createStyle takes bare declarations, and a selector with a block, as below, gives null.
        GLMapVectorStyle plain = GLMapVectorStyle.createStyle("icon-image: pin; icon-scale: 0.5; text-color: #000000;");
        assertEquals("pin", plain.getIconName().getString());
        assertNotNull(plain.getTextStyleSubset());
        assertNull(GLMapVectorStyle.createStyle("* { icon-image: pin; }"));
        assertEquals(0x8000ff00, GLMapVectorStyle.createWithIconAndTint("pin", 0x8000ff00).getIconTint());
    }

    @Test
    public void valuesAndLocales() {
        TestHost.start();
        GLMapValue number = new GLMapValue("12.5"), text = new GLMapValue("Main street");
        assertEquals(12.5, number.getNumber(), 0);
        // Text that is not a number gives NaN.
        assertTrue(Float.isNaN(text.getNumber()));
        assertEquals(new GLMapValue("Main street"), text);
        assertEquals(new GLMapValue("Main street").hashCode(), text.hashCode());
        // Longer text is cut and ends in an ellipsis, while Main already fits and comes back
        // unchanged.
        assertEquals("Main\u2026", GLMapValue.truncate("Main street", 5, 10));
        assertEquals("Main", GLMapValue.truncate("Main", 5, 10));

        // With a colour first, the span is a foreground one; in the call below, a background span
        // carries the second colour.
        SpannableString spanned = text.getSpanned(Color.RED, null, Color.GRAY);
        assertEquals(Color.RED, spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        spanned = text.getSpanned("none", Color.BLUE, Color.GRAY);
        assertEquals(Color.BLUE, spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class)[0].getBackgroundColor());

        GLMapLocaleSettings locale = new GLMapLocaleSettings();
        // With no arguments, the order is the default locale's language, then native.
        assertArrayEquals(new String[]{Locale.getDefault().getLanguage(), "native"}, locale.order);
        assertTrue(GLMapLocaleSettings.getValidLanguages().containsAll(java.util.List.of("en", "de", "native")));
    }
}
