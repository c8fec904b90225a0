package com.tormelin.moboshort.core.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Turns a picked image's Uri into a file path, for the versions before Q that still read images
 * from their paths.
 */
object PhotoUriUtil {

    /**
     * file: Uris give their path; content: Uris the MediaStore data column of their row, where
     * a media document (as the system picker hands out) is looked up by its id. Null when there
     * is no path.
     */
    fun getRealPathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        if (DocumentsContract.isDocumentUri(context, uri) &&
            uri.authority == "com.android.providers.media.documents"
        ) {
            // The document id is "<type>:<row id>", e.g. "image:42".
            val id = DocumentsContract.getDocumentId(uri).substringAfter(':').toLongOrNull() ?: return null
            val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            return queryDataColumn(context, imageUri)
        }
        return queryDataColumn(context, uri)
    }

    @Suppress("DEPRECATION")
    private fun queryDataColumn(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        return try {
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
