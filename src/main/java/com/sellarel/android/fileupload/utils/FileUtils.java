/*
 * Builds a React Native map with a chosen file's name, URI string and size. For file URIs the name
 * and size come from the file system, and for content URIs they come from a content resolver
 * query. Failures are logged, and the map is still returned with whatever was resolved.
 */
package com.sellarel.android.fileupload.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.sellarel.android.utils.EventLogger;

import java.io.File;
import java.util.List;

public class FileUtils {
  public static WritableMap createMapContainingFileInfo(Context context, Uri chosenFileUri) {
    WritableMap fileInfo = Arguments.createMap();
    String filename = null;
    // Size stays 1 and filename stays null when neither branch can resolve them.
    Long size = 1L;
    Cursor cursor = null;

    try {
      String scheme = chosenFileUri.getScheme();

      // A URI with no scheme makes this call throw; the catch below logs it and the defaults are
      // reported.
      if (scheme.equals("file")) {
        List<String> segments = chosenFileUri.getPathSegments();

        if (segments.size() > 0) {
          filename = segments.get(segments.size() - 1);
        }

        File file = new File(chosenFileUri.getPath());
        if (file.exists() && file.isFile()) {
          size = file.length();
        }
      } else if (scheme.equals("content")) {
        cursor = context.getContentResolver().query(chosenFileUri, null, null, null, null);

        // without a usable cursor the defaults are reported
        if (cursor != null && cursor.getColumnCount() > 0) {
          // Only the first row is read: the display name wins, and otherwise the last segment of
          // the data column path is used.
          cursor.moveToFirst();
          int filenameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
          String displayName = filenameIndex >= 0 ? cursor.getString(filenameIndex) : null;
          if (displayName != null) {
            filename = displayName;
          } else {
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
            if (path != null) {
              File file = new File(path);
              filename = file.getName();
            }
          }

          int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
          if (sizeIndex >= 0) {
            size = cursor.getLong(sizeIndex);
          }
        }
      }
    } catch (Exception e) {
      EventLogger.e("createMapContainingFileInfo", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    fileInfo.putString("filename", filename);
    fileInfo.putString("uri", chosenFileUri.toString());
    // The long size is widened to a double for the JS side.
    fileInfo.putDouble("size", size);

    return fileInfo;
  }
}
