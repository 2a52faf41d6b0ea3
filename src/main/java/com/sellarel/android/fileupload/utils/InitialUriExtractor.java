/*
 * Both public methods classify the intent by action in the same way, so calling
 * removeFileUriFromIntent after getFileUris clears exactly the field that was read: the data field
 * for view actions and the clip data for send actions.
 */
package com.sellarel.android.fileupload.utils;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for extracting file URIs from an intent.
 * If there are no files to open, returns empty list.
 */
public class InitialUriExtractor {
    /**
     * The result may be an immutable empty list, so callers must copy it before adding to it;
     * intents with any other action also give an empty list.
     */
    public static List<Uri> getFileUris(Intent intent) {
        if (isIntentNullOrHasNoAction(intent)) {
            return Collections.emptyList(); // no files to share
        }

        List<Uri> uris = new ArrayList<>();

        if (isUriStoredInDataField(intent)) {
            Uri uri = intent.getData();
            // Only file and content schemes are kept, so an http data URI, for example, yields an
            // empty list.
            if (isFileOrContentUri(uri)) {
                uris.add(uri);
            }
        } else if (isUriStoredInClipDataField(intent)) {
            uris = getUrisFromClipData(intent.getClipData());
        }

        return uris;
    }

    public static void removeFileUriFromIntent(Intent intent) {
        if (isIntentNullOrHasNoAction(intent)) {
            return; // no files to share
        }

        if (isUriStoredInDataField(intent)) {
            // The action and all other intent fields are left untouched.
            intent.setData(null);
        } else if (isUriStoredInClipDataField(intent)) {
            intent.setClipData(null);
        }
    }

    private static boolean isUriStoredInDataField(Intent intent) {
        String action = intent.getAction();
        // The second action string is handled exactly like ACTION_VIEW.
        return Intent.ACTION_VIEW.equals(action) || "com.google.android.apps.drive.DRIVE_OPEN".equals(action);
    }

    private static boolean isUriStoredInClipDataField(Intent intent) {
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    private static boolean isFileOrContentUri(Uri uri) {
        return uri != null &&
                (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ||
                        ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()));
    }

    private static boolean isIntentNullOrHasNoAction(Intent intent) {
        return intent == null || intent.getAction() == null;
    }

    private static List<Uri> getUrisFromClipData(ClipData clipData) {
        if (clipData == null || clipData.getItemCount() == 0) {
            return Collections.emptyList();
        }

        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            // Items that carry only text have a null URI and are dropped by the scheme check.
            Uri uri = clipData.getItemAt(i).getUri();

            if (isFileOrContentUri(uri)) {
                uris.add(uri);
            }
        }

        return uris;
    }
}
