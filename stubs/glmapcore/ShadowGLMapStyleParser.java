// Stand-in for the native map core (glmapcore), which cannot be had here: a parser of plain style
// rules "selector { key: value; }", the selector "*", "[key]" or "[key=value]" with an optional
// "|z<min>-<max>", and of "@import url("file");" through the resource callback.
package glmapcore;

import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import globus.glmap.GLMapError;
import globus.glmap.GLMapStyleParser;
import globus.glmap.GLMapVectorCascadeStyle;

@Implements(value = GLMapStyleParser.class, isInAndroidSdk = false)
public class ShadowGLMapStyleParser {
    private static final Pattern IMPORT = Pattern.compile("@import\\s+url\\(\"([^\"]*)\"\\)\\s*;?");
    private static final Pattern SELECTOR = Pattern.compile("(?:\\*|\\[([^=\\]]+)(?:=([^\\]]*))?\\])(?:\\|z(\\d*)(?:-(\\d*))?)?");

    /** One rule: the tag it needs (any when key is null) and value, its zoom range and properties. */
    record Rule(String key, String value, int minZoom, int maxZoom, Map<String, String> properties) {
    }

    static final class Parser {
        final GLMapStyleParser.ResourceLoadCallback callback;
        final StringBuilder text = new StringBuilder();
        final Map<String, String> options = new LinkedHashMap<>();
        GLMapError error;

        Parser(GLMapStyleParser.ResourceLoadCallback callback) {
            this.callback = callback;
        }

        /** The text with each import replaced by the file, or null with the error set. */
        String resolve(String text) {
            Matcher m = IMPORT.matcher(text);
            StringBuilder rv = new StringBuilder();
            while (m.find()) {
                String imported = load(m.group(1));
                if (imported == null)
                    return null;
                m.appendReplacement(rv, Matcher.quoteReplacement(imported));
            }
            m.appendTail(rv);
            return rv.toString();
        }

        String load(String file) {
            byte[] data = callback != null ? callback.loadResource(file) : null;
            if (data == null) {
                error = Handles.systemError(OsConstants.ENOENT, "Cannot load " + file);
                return null;
            }
            return resolve(new String(data, StandardCharsets.UTF_8));
        }

        List<Rule> parse(String text) {
            List<Rule> rules = new ArrayList<>();
            int pos = 0;
            while (pos < text.length()) {
                int open = text.indexOf('{', pos), close = text.indexOf('}', pos);
                if (open < 0 && close < 0 && text.substring(pos).isBlank())
                    break;
                int next = open < 0 ? -1 : text.indexOf('{', open + 1);
                if (open < 0 || close < open || (next >= 0 && next < close))
                    return fail("Unbalanced braces at " + pos);
                String selector = text.substring(pos, open).trim();
                Matcher m = SELECTOR.matcher(selector);
                if (!m.matches())
                    return fail("Bad selector " + selector);
                Map<String, String> properties = new LinkedHashMap<>();
                for (String declaration : text.substring(open + 1, close).split(";")) {
                    if (declaration.isBlank())
                        continue;
                    int colon = declaration.indexOf(':');
                    if (colon < 0)
                        return fail("Bad declaration " + declaration.trim());
                    properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
                rules.add(new Rule(m.group(1), m.group(2), zoom(m.group(3), 0), zoom(m.group(4), 30),
                        properties));
                pos = close + 1;
            }
            return rules;
        }

        private static int zoom(String value, int fallback) {
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        private List<Rule> fail(String message) {
            error = Handles.systemError(OsConstants.EILSEQ, message);
            return null;
        }

        GLMapVectorCascadeStyle finish(String text) {
            error = null;
            String resolved = resolve(text);
            List<Rule> rules = resolved != null ? parse(resolved) : null;
            return rules == null ? null : ShadowGLMapVectorCascadeStyle.style(rules, options);
        }
    }

    @RealObject
    private GLMapStyleParser real;

    private Parser parser() {
        return Handles.of(real);
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    protected static long create(GLMapStyleParser.ResourceLoadCallback callback) {
        return Handles.put(new Parser(callback));
    }

    /**
     * The default value is ignored here.
     */
    @Implementation
    protected void setOptions(String[] keys, String[] values, boolean defaultValue) {
        for (int i = 0; i < keys.length; ++i)
            parser().options.put(keys[i], values[i]);
    }

    /**
     * The zoom mask is ignored here, so zoom ranges stay as written. The library's parser applies
     * the mask.
     */
    @Implementation
    protected void setClampZoomMask(int zoomMask) {
    }

    @Implementation
    protected String[] getAllOptions() {
        return parser().options.keySet().toArray(new String[0]);
    }

    @Implementation
    protected GLMapError getError() {
        return parser().error;
    }

    @Implementation
    protected boolean parseNextBuffer(byte[] data) {
        return parseNextString(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Only collects the text and always returns true, so errors show only in finish. The library
     * parses each buffer as it comes and can return false.
     */
    @Implementation
    protected boolean parseNextString(String data) {
        parser().text.append(data).append('\n');
        return true;
    }

    @Implementation
    protected GLMapVectorCascadeStyle finish() {
        Parser parser = parser();
        GLMapVectorCascadeStyle rv = parser.finish(parser.text.toString());
        parser.text.setLength(0);
        return rv;
    }

    @Implementation
    protected GLMapVectorCascadeStyle parseFromResources() {
        return parser().finish("@import url(\"Style.mapcss\");");
    }
}
