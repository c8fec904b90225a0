package com.tormelin.component.languageresource.drawable

import android.content.Context
import android.content.res.Resources

/**
 * A resource overlay that CDLanguageResourceManager lays over the app's contexts and resources.
 */
interface CDResource {
    fun clearCache()

    fun wrapBaseContext(context: Context): Context

    fun wrapResource(resources: Resources): Resources
}
