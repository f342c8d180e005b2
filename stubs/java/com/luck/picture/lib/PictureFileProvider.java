// Stand-in for PictureSelector 2.x (com.luck.picture.lib), which no registry serves at this API:
// the provider that hands the camera its output file.
package com.luck.picture.lib;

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
import java.io.IOException;

/**
 * Serves the files of the app's external files dir as content://<package>.pictureprovider/<path>,
 * so that a camera app can write the picture it takes there. It is used when the app's manifest
 * declares it (with grantUriPermissions); otherwise the camera gets a file Uri.
 */
public class PictureFileProvider extends ContentProvider {

    static String authority(Context context) {
        return context.getPackageName() + ".pictureprovider";
    }

    static File root(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getCacheDir();
    }

    /** A content Uri for this file under root(), or null when the manifest has no such provider. */
    static Uri uriFor(Context context, File file) {
        String authority = authority(context);
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            return null;
        }
        String rootPath = root(context).getAbsolutePath();
        String relative = file.getAbsolutePath().substring(rootPath.length() + 1);
        return new Uri.Builder().scheme("content").authority(authority).path(relative).build();
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        try {
            File root = root(getContext()).getCanonicalFile();
            File file = new File(root, uri.getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new FileNotFoundException(uri + " is outside " + root);
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileOf(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // This stub ignores the projection and always returns both columns. FileProvider returns
        // only the OpenableColumns that were asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("no inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub throws on delete. The support library's FileProvider deletes the file and
        // returns 1, or 0 when it could not.
        throw new UnsupportedOperationException("no deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("no updates");
    }
}
