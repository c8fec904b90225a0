package com.tormelin.component.languageresource.drawable

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Replacement drawables from a downloaded folder: the drawable of resource id X is the image file
 * in [path] named after X's entry name (e.g. ic_close.png for R.drawable.ic_close).
 */
class CDDrawableRepository(private val resources: Resources, private val path: String) {
    private val cache = ConcurrentHashMap<Int, Drawable.ConstantState>()

    fun getDrawable(id: Int, theme: Resources.Theme?): Drawable? {
        cache[id]?.let { return it.newDrawable(resources) }
        val name = try {
            resources.getResourceEntryName(id)
        } catch (e: Resources.NotFoundException) {
            return null
        }
        val file = IMAGE_EXTENSIONS.map { File(path, "$name.$it") }.firstOrNull { it.isFile } ?: return null
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        val drawable = BitmapDrawable(resources, bitmap)
        drawable.constantState?.let { cache[id] = it }
        return drawable
    }

    fun clear() {
        cache.clear()
    }

    private companion object {
        val IMAGE_EXTENSIONS = listOf("webp", "png", "jpg")
    }
}
