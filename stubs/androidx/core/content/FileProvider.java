/*
 * Stands in for androidx.core's FileProvider, whose AAR isn't served: content://authority/<name>/<path>
 * URIs for files under the app's files/cache dirs, served by openFile/query/getType.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            // Only two roots exist here, named cache and files. androidx's FileProvider takes its
            // roots from the paths XML in the provider's metadata.
            String[][] roots = {{"cache", context.getCacheDir().getCanonicalPath()},
                    {"files", context.getFilesDir().getCanonicalPath()}};
            for (String[] r : roots) {
                if (path.startsWith(r[1] + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(r[0]).appendEncodedPath(Uri.encode(path.substring(r[1].length() + 1), "/"))
                            .build();
                }
            }
        } catch (java.io.IOException ignored) {}
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String p = uri.getPath();
        if (p == null) throw new FileNotFoundException(String.valueOf(uri));
        p = p.startsWith("/") ? p.substring(1) : p;
        int slash = p.indexOf('/');
        if (slash < 0) throw new FileNotFoundException(String.valueOf(uri));
        String root = p.substring(0, slash);
        File base = "cache".equals(root) ? getContext().getCacheDir()
                : "files".equals(root) ? getContext().getFilesDir() : null;
        if (base == null) throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(base, p.substring(slash + 1));
        try {
            // A path that resolves outside its root gives FileNotFoundException here. androidx
            // throws SecurityException, and IllegalArgumentException for an unknown root.
            if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File f = fileFor(uri);
            // The projection is ignored and both columns are always returned. androidx returns
            // only the requested columns it knows.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mime != null ? mime : "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return deleteFile(uri) ? 1 : 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    private boolean deleteFile(Uri uri) {
        try { return fileFor(uri).delete(); } catch (FileNotFoundException e) { return false; }
    }
}
