/*
 * Maps content URIs to files in cache/diagmail. uri percent-encodes the name as the single path
 * segment, and file turns that segment back into a staged file, rejecting names that could leave
 * the folder or do not exist. openFile, query and getType all work from that last segment. Insert,
 * update and delete do nothing.
 */
package ae.jalrodor.tclogger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the files staged in cache/diagmail for an e-mail report.
public final class DiagFiles extends ContentProvider {
    static final String AUTHORITY = "tclogger.diagfiles.example";

    @Override
    public boolean onCreate() {
        return true;
    }

    public static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
    }

    private File file(Uri uri) throws FileNotFoundException {
        // getLastPathSegment decodes the segment, so an encoded %2F comes back as '/' and is
        // rejected below.
        String name = uri.getLastPathSegment();
        // No separators and no hidden (dot) names.
        if (name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException();
        }
        File f = new File(new File(getContext().getCacheDir(), "diagmail"), name);
        if (!f.isFile()) {
            throw new FileNotFoundException(name);
        }
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and files always open read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // An empty cursor instead of an exception when the file is missing.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE});
        try {
            File f = file(uri);
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (FileNotFoundException ignored) {
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // String.valueOf turns a null segment into "null", which falls through to text/plain.
        // Matching ignores case, so REPORT.PNG gives image/png.
        String n = String.valueOf(uri.getLastPathSegment()).toLowerCase();
        if (n.endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".json")) {
            return "application/json";
        }
        return "text/plain";
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        return 0;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return null;
    }
}
