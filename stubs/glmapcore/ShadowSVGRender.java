// Stand-in for the native map core (glmapcore), which cannot be had here. The SVG renderer is not
// rebuilt: render gives a bitmap of the SVG's size in its root fill colour, through the transform.
package glmapcore;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import globus.glmap.SVGRender;

@Implements(value = SVGRender.class, isInAndroidSdk = false)
public class ShadowSVGRender {
    private static final Pattern ROOT = Pattern.compile("<svg\\b([^>]*)>");

    private static String attribute(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : null;
    }

    @Implementation
    protected static Bitmap render(byte[] buffer, SVGRender.Transform tr) {
        Matcher root = ROOT.matcher(new String(buffer, StandardCharsets.UTF_8));
        if (!root.find())
            return null;
        try {
            RectF rect = new RectF(0, 0, Float.parseFloat(attribute(root.group(1), "width").replace("px", "")),
                    Float.parseFloat(attribute(root.group(1), "height").replace("px", "")));
            String fill = attribute(root.group(1), "fill");
            int color = fill == null ? Color.BLACK : Color.parseColor(fill);
            if (tr != null) {
                rect = tr.transformRect(rect);
                color = tr.transformColor(color);
            }
            Bitmap rv = Bitmap.createBitmap(Math.round(rect.width()), Math.round(rect.height()), Bitmap.Config.ARGB_8888);
            rv.eraseColor(color);
            return rv;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The overlay blend of each channel: target under 1/2 multiplies, else screens. */
    @Implementation
    protected static int overlayBlend(int target, int source) {
        int rv = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (target >>> shift) & 0xFF, b = (source >>> shift) & 0xFF;
            int c = a < 128 ? 2 * a * b / 255 : 255 - 2 * (255 - a) * (255 - b) / 255;
            rv |= c << shift;
        }
        return rv;
    }
}
