// Part of the Android host, not of this library: Robolectric's content resolver hands a query to
// a provider in the form that documents providers refuse; a phone's hands it on as a query bundle.
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ContentResolver.class)
public class ShadowContentResolver extends org.robolectric.shadows.ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider)
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
