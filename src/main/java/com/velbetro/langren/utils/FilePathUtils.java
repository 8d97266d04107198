/*
 * Works out a filesystem path from a Uri by checking its kind: a file Uri gives its path directly,
 * and a documents Uri is mapped by its provider authority. Media, downloads and plain content Uris
 * all end in getDataColumn, which queries the content resolver for the data column. Any case it
 * cannot map gives null.
 */
package com.velbetro.langren.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri (a file, a media or documents provider entry) into a file path.
 */
public class FilePathUtils {

    /**
     * @return the file's path, or null when the Uri names no file
     */
    public static String getPath(Context context, Uri uri) {
        // With no Uri there is nothing to resolve, so null comes back before any scheme check.
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "type:rest"; split[0] is the volume or media type and
            // split[1] is the rest.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the external
                // storage directory plus "/DCIM/a.jpg"; any other volume gives null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // The downloads document id must be a plain number to append to the public
                    // downloads Uri; a non-numeric id is caught below and gives null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // Looks the id up in the external images table only, whatever type split[0] names.
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Any other content Uri is queried directly for its data column.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the data column of the first row the query finds, or null when the cursor is null or
     * empty or the query throws; the cursor is always closed in finally.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
