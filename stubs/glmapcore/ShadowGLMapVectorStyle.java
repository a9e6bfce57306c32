// Stand-in for the native map core (glmapcore), which cannot be had here: draw attributes as the
// properties of a style, "key: value;" each.
package glmapcore;

import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.LinkedHashMap;
import java.util.Map;

import globus.glmap.GLMapValue;
import globus.glmap.GLMapVectorStyle;

@Implements(value = GLMapVectorStyle.class, isInAndroidSdk = false)
public class ShadowGLMapVectorStyle {
    @RealObject
    private GLMapVectorStyle real;

    private Map<String, String> properties() {
        return Handles.of(real);
    }

    static GLMapVectorStyle style(Map<String, String> properties) {
        return Handles.wrap(GLMapVectorStyle.class, properties);
    }

    @Implementation
    protected static GLMapVectorStyle createStyle(String styleString) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String declaration : styleString.split(";")) {
            if (declaration.isBlank())
                continue;
            int colon = declaration.indexOf(':');
            if (colon < 0 || declaration.contains("{") || declaration.contains("}"))
                return null;
            properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
        }
        return style(properties);
    }

    @Implementation
    protected static GLMapVectorStyle createWithIconAndTint(String iconName, int iconTint) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("icon-image", iconName);
        properties.put("icon-tint", String.format("#%08x", iconTint));
        return style(properties);
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected GLMapVectorStyle getTextStyleSubset() {
        Map<String, String> text = new LinkedHashMap<>();
        properties().forEach((key, value) -> {
            if (key.startsWith("text") || key.startsWith("font"))
                text.put(key, value);
        });
        return text.isEmpty() ? null : style(text);
    }

    @Implementation
    protected GLMapValue getIconName() {
        return Tags.value(properties().get("icon-image"));
    }

    @Implementation
    protected int getIconTint() {
        String tint = properties().get("icon-tint");
        return tint == null ? 0 : Color.parseColor(tint);
    }

    @Implementation
    protected float getIconScale() {
        String scale = properties().get("icon-scale");
        return scale == null ? 1 : Float.parseFloat(scale);
    }

    @Implementation
    protected GLMapValue getText() {
        return Tags.value(properties().get("text"));
    }

    @Implementation
    protected GLMapValue getDetailsText() {
        return Tags.value(properties().get("details-text"));
    }

    @Implementation
    protected GLMapValue getDetailsDescription() {
        return Tags.value(properties().get("details-description"));
    }
}
