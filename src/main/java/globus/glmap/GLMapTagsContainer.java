/*
 * Common tag-access contract, which lets copyProperties copy tags between any two implementers,
 * such as GLMapRelation.
 */
package globus.glmap;

import androidx.annotation.Nullable;

public interface GLMapTagsContainer {
    void setValueForKey(String key, @Nullable String value);
    @Nullable GLMapValue valueForKey(String key);
    @Nullable GLMapValue[] valuesForKey(String key);
    @Nullable GLMapValue localizedName(GLMapLocaleSettings localeSettings);
    void copyProperties(GLMapTagsContainer other);
}
