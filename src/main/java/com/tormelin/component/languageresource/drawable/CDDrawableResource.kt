package com.tormelin.component.languageresource.drawable

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/**
 * Overlay that serves drawables from the files of a downloaded folder before the app's own.
 */
class CDDrawableResource(resources: Resources, path: String) : CDResource {
    private val repository = CDDrawableRepository(resources, path)

    override fun clearCache() {
        repository.clear()
    }

    override fun wrapBaseContext(context: Context): Context {
        val wrapped = wrapResource(context.resources)
        return object : ContextWrapper(context) {
            override fun getResources(): Resources = wrapped
        }
    }

    override fun wrapResource(resources: Resources): Resources = DrawableResource(resources, repository)
}
