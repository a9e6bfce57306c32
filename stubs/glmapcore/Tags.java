// Stand-in for the native map core (glmapcore), which cannot be had here: tags of vector objects
// and relations, in insertion order.
package glmapcore;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapTagsContainer;
import globus.glmap.GLMapValue;

class Tags {
    final Map<String, String> tags = new LinkedHashMap<>();

    static GLMapValue value(String value) {
        return value == null ? null : Handles.wrap(GLMapValue.class, value);
    }

    /** The first of the locale's languages that has a name, "native" meaning name itself. */
    static String localized(Function<String, String> names, GLMapLocaleSettings locale) {
        for (String language : ShadowGLMapLocaleSettings.order(locale)) {
            String name = names.apply(language.equals("native") ? "name" : "name:" + language);
            if (name != null)
                return name;
        }
        return null;
    }

    static Tags of(Object real) {
        return Handles.of(real);
    }

    void setValueForKey(String key, String value) {
        if (value == null)
            tags.remove(key);
        else
            tags.put(key, value);
    }

    GLMapValue valueForKey(String key) {
        return value(tags.get(key));
    }

    GLMapValue[] valuesForKey(String key) {
        String value = tags.get(key);
        return value == null ? null : Arrays.stream(value.split(";")).map(Tags::value).toArray(GLMapValue[]::new);
    }

    GLMapValue localizedName(GLMapLocaleSettings locale) {
        return value(localized(tags::get, locale));
    }

    void copyProperties(GLMapTagsContainer donor) {
        tags.putAll(of(donor).tags);
    }
}
