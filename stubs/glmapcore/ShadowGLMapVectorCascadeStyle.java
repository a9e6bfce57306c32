// Stand-in for the native map core (glmapcore), which cannot be had here: styles as lists of rules
// whose matches are merged into draw attributes.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapVectorCascadeStyle;
import globus.glmap.GLMapVectorStyle;
import glmapcore.ShadowGLMapStyleParser.Rule;
import glmapcore.ShadowGLMapVectorObject.VectorState;

@Implements(value = GLMapVectorCascadeStyle.class, isInAndroidSdk = false)
public class ShadowGLMapVectorCascadeStyle {
    static final class Style {
        final List<Rule> rules;
        final Map<String, String> options;
        GLMapVectorCascadeStyle.TintFunction tintFunction;
        String tintPostfix;

        Style(List<Rule> rules, Map<String, String> options) {
            this.rules = rules;
            this.options = new LinkedHashMap<>(options);
        }
    }

    @RealObject
    private GLMapVectorCascadeStyle real;

    static GLMapVectorCascadeStyle style(List<Rule> rules, Map<String, String> options) {
        return Handles.wrap(GLMapVectorCascadeStyle.class, new Style(rules, options));
    }

    /** The properties of every rule that matches the object's tags and the zoom, or null. */
    static GLMapVectorStyle drawAttributes(GLMapVectorCascadeStyle cascade, VectorState object, GLMapLocaleSettings locale, int zoom) {
        Style style = Handles.of(cascade);
        Map<String, String> merged = new LinkedHashMap<>();
        boolean matched = false;
        for (Rule rule : style.rules) {
            String tag = rule.key() == null ? null : object.tags.get(rule.key());
            if (zoom < rule.minZoom() || zoom > rule.maxZoom() || (rule.key() != null &&
                    (tag == null || (rule.value() != null && !rule.value().equals(tag)))))
                continue;
            matched = true;
            merged.putAll(rule.properties());
        }
        if (!matched)
            return null;
        for (String key : new String[]{"text", "details-text", "details-description"}) {
            String value = merged.get(key);
            if (value == null)
                continue;
            String resolved = value.startsWith("\"") ? value.replace("\"", "")
                    : value.equals("name") ? Tags.localized(object.tags::get, locale) : object.tags.get(value);
            merged.put(key, resolved);
        }
        if (style.tintFunction != null && merged.containsKey("icon-tint") && merged.containsKey("icon-image"))
            merged.put("icon-image", merged.get("icon-image") + style.tintPostfix);
        return ShadowGLMapVectorStyle.style(merged);
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected void setTintFunction(GLMapVectorCascadeStyle.TintFunction callback, String tintPostfix) {
        Style style = Handles.of(real);
        style.tintFunction = callback;
        style.tintPostfix = tintPostfix;
    }

    @Implementation
    protected String[] getAllIconNames() {
        Set<String> rv = new LinkedHashSet<>();
        for (Rule rule : Handles.<Style>of(real).rules)
            if (rule.properties().containsKey("icon-image"))
                rv.add(rule.properties().get("icon-image"));
        return rv.toArray(new String[0]);
    }
}
