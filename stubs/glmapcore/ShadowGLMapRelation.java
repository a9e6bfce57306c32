// Stand-in for the native map core (glmapcore), which cannot be had here: relations read from and
// written to JSON objects {"tags": {...}, ...} with org.json; other members are kept as they are.
package glmapcore;

import android.system.OsConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapRelation;
import globus.glmap.GLMapTagsContainer;
import globus.glmap.GLMapValue;

@Implements(value = GLMapRelation.class, isInAndroidSdk = false)
public class ShadowGLMapRelation {
    static final class RelationState extends Tags {
        final JSONObject json;

        RelationState(JSONObject json) {
            this.json = json;
        }
    }

    @RealObject
    private GLMapRelation real;

    private RelationState state() {
        return Handles.of(real);
    }

    @Implementation
    protected long getDisposeFunction() {
        return Handles.DISPOSE;
    }

    @Implementation
    public int hashCode() {
        return asJSON().hashCode();
    }

    @Implementation
    protected boolean isEqual(GLMapRelation other) {
        return asJSON().equals(other.asJSON());
    }

    @Implementation
    protected static Object createFromJSONOrError(String json) {
        try {
            RelationState state = new RelationState(new JSONObject(json));
            JSONObject tags = state.json.optJSONObject("tags");
            if (tags != null)
                for (String key : (Iterable<String>) tags::keys)
                    state.tags.put(key, tags.getString(key));
            return Handles.wrap(GLMapRelation.class, state);
        } catch (JSONException | NullPointerException e) {
            return Handles.systemError(OsConstants.EILSEQ, e.getMessage());
        }
    }

    @Implementation
    protected String asJSON() {
        try {
            return new JSONObject(state().json.toString()).put("tags", new JSONObject(state().tags)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected void setValueForKey(String key, String value) {
        state().setValueForKey(key, value);
    }

    @Implementation
    protected GLMapValue valueForKey(String key) {
        return state().valueForKey(key);
    }

    @Implementation
    protected GLMapValue[] valuesForKey(String key) {
        return state().valuesForKey(key);
    }

    @Implementation
    protected GLMapValue localizedName(GLMapLocaleSettings locale) {
        return state().localizedName(locale);
    }

    @Implementation
    protected void copyProperties(GLMapTagsContainer donor) {
        state().copyProperties(donor);
    }
}
