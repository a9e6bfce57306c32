/*
 * Renders an SVG icon from the test assets with scale and tint transforms, then checks the sizes,
 * the pixel colours and the overlay blend. A missing asset or bytes that are not SVG must give
 * null.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SVGRenderTest {
    @Test
    public void iconsFromAssets() {
        TestHost.start();
        Bitmap scaled = SVGRender.render(TestHost.context().getAssets(), "icon.svg", SVGRender.transform(2.0));
        // Scale 2 makes the icon 48 pixels wide, so scale 0.5 below gives 12.
        assertEquals(48, scaled.getWidth());
        assertEquals(0xFF336699, scaled.getPixel(5, 5));

        // Overlay against mid-grey 0x80 keeps a dark 0x40 but lifts a light 0xC0 to 0xC1.
        assertEquals(0xFF404040, SVGRender.overlayBlend(0xFF404040, 0xFF808080));
        assertEquals(0xFFC1C1C1, SVGRender.overlayBlend(0xFFC0C0C0, 0xFF808080));
        int tint = 0xFFFF0000;
        Bitmap tinted = SVGRender.render(TestHost.context().getAssets(), "icon.svg", SVGRender.transform(tint));
        assertEquals(SVGRender.overlayBlend(tint, 0xFF336699), tinted.getPixel(0, 0));
        Bitmap both = SVGRender.render(TestHost.context().getAssets(), "icon.svg", SVGRender.transform(0.5, tint));
        assertEquals(12, both.getWidth());
        assertEquals(SVGRender.overlayBlend(tint, 0xFF336699), both.getPixel(0, 0));

        assertNull(SVGRender.render(TestHost.context().getAssets(), "missing.svg", null));
        assertNull(SVGRender.render("not an svg".getBytes(StandardCharsets.UTF_8), null));
    }
}
