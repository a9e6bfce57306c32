/*
 * Presents a folder granted through the Android Storage Access Framework as a GLMapStorage, with
 * every operation going through a ContentResolver and DocumentsContract URIs. A root storage is
 * built from a tree URI, and nested storages come from directory entries or newly created folders,
 * each keeping its parent so getPath can walk upward. FileInfo objects are built from
 * child-listing cursor rows and wrap one document, mapping rename, delete, streams, raw file
 * descriptors, size and modification time onto resolver calls. Failures are logged and turned into
 * null, false, 0 or -1 rather than thrown, except where a signature declares
 * FileNotFoundException.
 */
package globus.glmap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GLMapDocumentTreeStorage extends GLMapStorage {

    private static final String DEBUG_TAG = "DocumentTreeStorage";

    /**
     * Column order matters: FileInfo reads id at 0, display name at 1 and MIME type at 2.
     */
    private static final String[] listFilesProj = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
    };

    /**
     * Provider-side filter for findFile; matches are still rechecked in Java with a
     * case-insensitive compare.
     */
    private static final String findSelection = DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = ?";

    @NonNull
    private final ContentResolver resolver;
    /**
     * Document URI of this directory; the identity used by equals and hashCode.
     */
    @NonNull
    public final Uri uri;
    /**
     * URI listing this directory's children, used by listFiles, findFile and for creating new
     * entries.
     */
    @NonNull
    public final Uri childrenUri;
    /**
     * Grant URI shared by every storage and file under the same tree.
     */
    @NonNull
    public final Uri treeUri;
    /**
     * Null only for the tree root; getName and getPath depend on that.
     */
    @Nullable
    private final GLMapStorage parent;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof GLMapDocumentTreeStorage other)
            return uri.equals(other.uri);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    public static class FileInfo extends GLMapStorageFile {

        @NonNull
        private final GLMapDocumentTreeStorage storage;
        public Uri uri;
        @Nullable
        private String name;
        @NonNull
        private final String mimeType;

        /**
         * Builds an entry from the cursor's current row, so the cursor must be positioned on a row
         * from a listFilesProj query.
         */
        private FileInfo(@NonNull GLMapDocumentTreeStorage storage, Cursor c, Uri treeUri) {
            this.storage = storage;
            String documentId = c.getString(0);
            uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            if (uri == null)
                throw new NullPointerException("buildDocumentUriUsingTree failed with provided treeUri");
            name = c.getString(1);
            mimeType = c.getString(2);
        }

        /**
         * Creates a new document of the given MIME type under treeUri, which callers pass as the
         * parent's children URI.
         */
        private FileInfo(@NonNull GLMapDocumentTreeStorage storage,
                         @NonNull Uri treeUri, @NonNull String mimeType, @NonNull String name)
                throws FileNotFoundException {
            this.storage = storage;
            this.name = name;
            this.mimeType = mimeType;
            uri = DocumentsContract.createDocument(storage.resolver,
                    treeUri, mimeType, name);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof FileInfo other)
                return uri.equals(other.uri);
            else
                return false;
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        @Override
        @NonNull
        public GLMapDocumentTreeStorage getStorage() {
            return storage;
        }

        @Override
        public boolean isDirectory() {
            return mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR);
        }

        @Override
        public GLMapDocumentTreeStorage getAsStorage() {
            if (!isDirectory())
                return null;
            // The new storage gets this file's directory as parent, so getPath can walk back up
            // through it.
            GLMapDocumentTreeStorage storage = getStorage();
            return new GLMapDocumentTreeStorage(storage.resolver, storage.treeUri,
                    uri, storage);
        }

        @Override
        @Nullable
        public String getName() {
            return name;
        }

        /**
         * A provider may hand back a different URI after renaming, so uri and name change only
         * when a URI comes back.
         */
        @Override
        public boolean setName(String newName) {
            Log.w(DEBUG_TAG, "Renaming: " + name + " to " + newName);
            try {
                Uri result = DocumentsContract.renameDocument(storage.resolver, uri, newName);
                if (result == null)
                    return false;
                uri = result;
                name = newName;
                return true;
            } catch(Exception e) {
                Log.w(DEBUG_TAG, "Failed rename: " + e);
                return false;
            }
        }

        @Override
        @Nullable
        public String getVFSName() {
            // Every file of a tree returns the same string, the tree URI.
            return storage.treeUri.toString();
        }

        @Override
        public InputStream openInputStream() throws FileNotFoundException {
            return storage.resolver.openInputStream(uri);

        }

        @Override
        public OutputStream openOutputStream() throws FileNotFoundException {
            return storage.resolver.openOutputStream(uri);
        }

        /**
         * "rwt" also truncates the file; the descriptor is detached so the caller owns the raw fd,
         * and closing the ParcelFileDescriptor afterwards does not close it.
         */
        @Override
        public int openForWriting(boolean truncate) {
            String mode;
            if (truncate)
                mode = "rwt";
            else
                mode = "rw";
            try (ParcelFileDescriptor fd = storage.resolver.openFileDescriptor(uri, mode)) {
                return fd != null ? fd.detachFd() : -1;
            } catch (Exception e) {
                Log.i(DEBUG_TAG, "Failed to write " + name + " with error " + e);
                return -1;
            }
        }

        /**
         * Same detach rule as openForWriting; -1 on a null descriptor or any failure.
         */
        @Override
        public int openForReading() {
            try (ParcelFileDescriptor fd = storage.resolver.openFileDescriptor(uri, "r")) {
                return fd != null ? fd.detachFd() : -1;
            } catch (Exception e) {
                Log.i(DEBUG_TAG, "Failed to read " + name + " with error " + e);
                return -1;
            }
        }

        @Override
        public boolean delete() {
            Log.i(DEBUG_TAG, "Deleting " + name);
            try {
                return DocumentsContract.deleteDocument(storage.resolver, uri);
            } catch (Exception e) {
                return false;
            }
        }

        private final static String[] fileSizeProj = {
                DocumentsContract.Document.COLUMN_SIZE
        };

        /**
         * Returns 0 both when the size is unknown and on error, so 0 does not prove an empty file.
         */
        @Override
        public long getLength() {
            Cursor c = null;
            try {
                c = storage.resolver.query(uri, fileSizeProj,
                        null, null, null);
                if (c == null || !c.moveToFirst())
                    return 0;
                return c.getLong(0);
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "Failed query file size: " + e);
            } finally {
                closeQuietly(c);
            }
            return 0;
        }

        private final static String[] lastModifiedProj = {
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
        };

        /**
         * As with getLength, 0 stands for unknown or failed.
         */
        @Override
        public long getLastModified() {
            Cursor c = null;
            try {
                c = storage.resolver.query(uri, lastModifiedProj,
                        null, null, null);
                if (c == null || !c.moveToFirst())
                    return 0;
                return c.getLong(0);
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "Failed query mod time: " + e);
            } finally {
                closeQuietly(c);
            }
            return 0;
        }

        @Override
        public boolean setLastModified(long newLastModified) {
            try {
                ContentValues values = new ContentValues();
                values.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, newLastModified);
                // Succeeds only when the provider reports at least one updated row.
                return storage.resolver.update(uri, values, null, null) != 0;
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "Failed to set mod time: " + e);
                return false;
            }
        }
    }

    /**
     * Root constructor: resolves the tree's own document and its children listing from the grant
     * URI.
     */
    public GLMapDocumentTreeStorage(@NonNull ContentResolver resolver, @NonNull Uri treeUri) {
        parent = null;
        this.resolver = resolver;
        this.treeUri = treeUri;
        String documentID = DocumentsContract.getTreeDocumentId(treeUri);
        uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentID);
        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentID);
    }

    /**
     * Nested constructor: uri must be a document inside treeUri, whose id names the children
     * listing.
     */
    public GLMapDocumentTreeStorage(@NonNull ContentResolver resolver,
                                    @NonNull Uri treeUri, @NonNull Uri uri,
                                    GLMapDocumentTreeStorage parent) {
        String documentID = DocumentsContract.getDocumentId(uri);
        this.parent = parent;
        childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentID);
        this.resolver = resolver;
        this.treeUri = treeUri;
        this.uri = uri;
    }

    /**
     * Used in finally blocks so a failing close cannot mask the result or the original error.
     */
    private static void closeQuietly(@Nullable AutoCloseable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }

    @Override
    @Nullable
    public GLMapStorage getParent() {
        return parent;
    }

    @Override
    @Nullable
    public String getPath() {
        // Names are prepended from this directory up to the root and joined by "/".
        StringBuilder rv = new StringBuilder();
        // Example: root "R", child "A", grandchild "B" gives "R/A/B"; each non-root level costs
        // one getName query.
        GLMapStorage storage = this;
        while(storage != null) {
            rv.insert(0, storage != this ? storage.getName() + "/" : storage.getName());
            storage = storage.getParent();
        }
        return rv.toString();
    }

    private final static String[] nameProj = {
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
    };

    @Override
    public String getName() {
        // The tree root is named by its tree document id, a nested directory by its display name.
        if (parent == null)
            return DocumentsContract.getTreeDocumentId(treeUri);
        Cursor c = null;
        try {
            c = resolver.query(uri, nameProj, null, null, null);
            // Null when the query returns no row.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "Failed query name: " + e);
            return null;
        } finally {
            closeQuietly(c);
        }
    }

    @Override
    @Nullable
    public GLMapStorageFile[] listFiles() {
        // A failing query still yields a non-null array, holding whatever rows were read before
        // the error.
        ArrayList<FileInfo> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, listFilesProj,
                    null, null, null);
            while (c != null && c.moveToNext())
                result.add(new FileInfo(this, c, treeUri));
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }
        return result.toArray(new GLMapStorageFile[0]);
    }

    @Override
    @Nullable
    public GLMapStorageFile findFile(@NonNull String name, boolean create) {
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, listFilesProj,
                    findSelection, new String[]{name}, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String displayName = c.getString(1);
                    if (name.equalsIgnoreCase(displayName))
                        return new FileInfo(this, c, treeUri);
                }
            }
            // Creation only happens when no child matched, and new entries are typed
            // "application/x-binary".
            if (!create)
                return null;
            return new FileInfo(this, childrenUri, "application/x-binary", name);
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "Failed query: " + e);
            return null;
        } finally {
            closeQuietly(c);
        }
    }

    @Override
    @Nullable
    public GLMapStorage findStorage(@NonNull String name, boolean create) {
        try {
            // Lookup never creates here, so an existing non-directory with the same name yields
            // null when create is false.
            FileInfo file = (FileInfo) findFile(name, false);
            GLMapDocumentTreeStorage storage = file != null ? file.getAsStorage() : null;
            if (storage != null || !create)
                return storage;
            String mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
            // Creation runs only when no matching directory exists; a null URI from the provider
            // yields null.
            Uri uri = DocumentsContract.createDocument(resolver, childrenUri, mimeType, name);
            return uri != null ? new GLMapDocumentTreeStorage(resolver, treeUri, uri, this) : null;
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "Failed create storage: " + e);
            return null;
        }
    }

    @Override
    public Long getFreeSpace() {
        // Opens the directory's own document to reach the filesystem holding it.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
            if (fd == null)
                return -1L;
            StructStatVfs stats = Os.fstatvfs(fd.getFileDescriptor());
            // Free bytes available to the app: available blocks times block size; -1 means
            // unknown.
            return stats.f_bavail * stats.f_bsize;
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "Failed getFreeSpace: " + e);
            return -1L;
        }
    }
}
