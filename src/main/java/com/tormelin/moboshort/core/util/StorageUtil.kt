package com.tormelin.moboshort.core.util

import android.content.Context

object StorageUtil {
    /**
     * The app's private files directory.
     */
    fun rootPath(context: Context): String = context.filesDir.absolutePath

    /**
     * The app's directory on external storage, or "" when there is none.
     */
    fun externalPath(context: Context): String = context.getExternalFilesDir(null)?.absolutePath ?: ""

    /**
     * Where the app keeps its own files: external storage when it has some, else the files
     * directory (both are shared through the app's FileProvider, xml/file_paths).
     */
    fun getAppStoragePath(context: Context): String = externalPath(context).ifEmpty { rootPath(context) }
}
