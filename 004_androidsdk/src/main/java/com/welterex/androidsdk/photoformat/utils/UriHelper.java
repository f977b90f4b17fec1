package com.welterex.androidsdk.photoformat.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;

public class UriHelper {
    /**
     * Returns null when the Uri has no path segment or the content query yields no row or no
     * display name column.
     */
    public static String getFileNameFromUri(@NonNull Context context, @NonNull Uri source) {
        String scheme = source.getScheme();
        String result = null;
        // Content Uris need the resolver's display name because their path segments need not be a
        // file name.
        if (scheme != null && scheme.equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(source, null, null, null, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    // getColumnIndex gives -1 when the provider has no DISPLAY_NAME column; the
                    // name then stays null.
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0) {
                        result = cursor.getString(column);
                    }
                }
            }
        } else {
            result = source.getLastPathSegment();
        }
        return result;
    }
}
