// Part of the Android host, not of this library: a plain stand-in for the phone's storage
// documents provider, which Robolectric does not have. It serves the folder "documents" in the
// app's files folder, a document id being a path under it; trees under "readonly" refuse writes.
package host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.android.internal.content.FileSystemProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TreeDocumentsProvider extends FileSystemProvider {
    public static final String AUTHORITY = "glmap.host.documents";

    private File base;

    @Override
    public boolean onCreate() {
        super.onCreate(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE});
        base = new File(getContext().getFilesDir(), "documents");
        return true;
    }

    @Override
    protected File getFileForDocId(String docId, boolean visible) {
        return new File(base, docId);
    }

    @Override
    protected String getDocIdForFile(File file) {
        return base.toPath().relativize(file.toPath()).toString();
    }

    @Override
    protected Uri buildNotificationUri(String docId) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, docId);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    private static void checkWritable(String docId) throws FileNotFoundException {
        if (docId.startsWith("readonly"))
            throw new FileNotFoundException("Read-only document " + docId);
    }

    // Changes are made here, not by the base, which would tell the media store of each.

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        checkWritable(parentId);
        File file = new File(getFileForDocId(parentId, true), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException("Cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return getDocIdForFile(file);
    }

    @Override
    public String renameDocument(String docId, String displayName) throws FileNotFoundException {
        checkWritable(docId);
        File file = getFileForDocId(docId, true), renamed = new File(file.getParentFile(), displayName);
        if (!file.renameTo(renamed))
            throw new FileNotFoundException("Cannot rename " + file);
        return getDocIdForFile(renamed);
    }

    @Override
    public void deleteDocument(String docId) throws FileNotFoundException {
        checkWritable(docId);
        if (!getFileForDocId(docId, true).delete())
            throw new FileNotFoundException("Cannot delete " + docId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal) throws FileNotFoundException {
        if (!mode.equals("r"))
            checkWritable(docId);
        return ParcelFileDescriptor.open(getFileForDocId(docId, true), ParcelFileDescriptor.parseMode(mode));
    }
}
