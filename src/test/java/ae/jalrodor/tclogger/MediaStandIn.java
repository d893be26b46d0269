/*
 * Stands in for the media store as a content provider with rows in memory and files in a temporary
 * directory. insert() numbers rows from one counter shared by all uris. openFile() reaches the
 * file of a known row, named by the row uri's hash. query() lists the rows whose uri starts with
 * the asked uri. delete() removes the file and the row.
 */
package ae.jalrodor.tclogger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks: an inserted
 * row gets the next id under the uri it was inserted at and a file of its own; query lists the
 * rows under a uri with their display names; delete removes the row and its file.
 */
public class MediaStandIn extends ContentProvider {
    /**
     * Keyed by the full row uri; the values are copies of what was inserted.
     */
    final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
    File dir;
    /**
     * The last id handed out; it is shared by every uri, so ids never repeat across tables.
     */
    long next;

    @Override public boolean onCreate() {
        try { dir = Files.createTempDirectory("media").toFile(); } catch (Exception e) { throw new IllegalStateException(e); }
        return true;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        // For example, a first insert under .../images/media gives .../images/media/1, and the
        // next insert under any uri gives id 2.
        Uri row = ContentUris.withAppendedId(uri, ++next);
        rows.put(row, new ContentValues(v));
        return row;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[] {"uri", "_display_name", "relative_path"});
        rows.forEach((k, v) -> {
            // The match is a plain string prefix, so .../media lists .../media/1 and .../media/2.
            if (k.toString().startsWith(uri.toString())) c.addRow(new Object[] {k, v.get("_display_name"), v.get("relative_path")});
        });
        return c;
    }

    @Override public int delete(Uri uri, String s, String[] a) {
        // The file goes whether or not the row exists; the result counts only the row, 1 if it
        // existed and 0 if not.
        new File(dir, String.valueOf(uri.hashCode())).delete();
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unknown rows fail; for a known row the mode decides the access, and a writing mode such
        // as "w" creates the file if it is missing.
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(dir, String.valueOf(uri.hashCode())), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        ContentValues v = rows.get(uri);
        return v == null ? null : v.getAsString("mime_type");
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
