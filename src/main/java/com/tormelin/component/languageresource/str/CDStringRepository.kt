/*
 * Keeps translated strings, plural maps and string arrays in memory, grouped by locale and then by
 * key, as a mutable repository for the restring library. The setters create a locale's inner map
 * on first use; put-style calls merge into it, while set-style calls replace its whole contents.
 * String lookups follow chains of "@string/" references. Array lookups on a cache miss read the
 * app's array resource and substitute each referenced string item with this repository's
 * translation. The result is then cached, with an empty array marking a key that has nothing
 * translated.
 */
package com.tormelin.component.languageresource.str

import android.content.Context
import android.util.TypedValue
import dev.b3nedikt.restring.MutableStringRepository
import dev.b3nedikt.restring.PluralKeyword
import java.util.Locale

class CDStringRepository(private val context: Context) : MutableStringRepository {
    override val quantityStrings = mutableMapOf<Locale, MutableMap<String, Map<PluralKeyword, CharSequence>>>()
    override val stringArrays = mutableMapOf<Locale, MutableMap<String, Array<CharSequence>>>()
    override val strings = mutableMapOf<Locale, MutableMap<String, CharSequence>>()

    /**
     * These three helpers add an empty inner map only when the locale is absent, so the following
     * ?. writes always find a map.
     */
    private fun initQuantityStringsAndLocales(locale: Locale) {
        if (!quantityStrings.containsKey(locale)) {
            quantityStrings[locale] = mutableMapOf()
        }
    }

    private fun initStringArraysAndLocales(locale: Locale) {
        if (!stringArrays.containsKey(locale)) {
            stringArrays[locale] = mutableMapOf()
        }
    }

    private fun initStringsAndLocales(locale: Locale) {
        if (!strings.containsKey(locale)) {
            strings[locale] = mutableMapOf()
        }
    }

    /**
     * Only the inner maps are emptied; the locale keys stay, so supportedLocales still reports
     * this locale.
     */
    fun clear(locale: Locale) {
        strings[locale]?.clear()
        quantityStrings[locale]?.clear()
        stringArrays[locale]?.clear()
    }

    fun getQuantityString(
        locale: Locale,
        key: String
    ): Map<PluralKeyword, CharSequence>? {
        return quantityStrings[locale]?.get(key)
    }

    fun getString(
        locale: Locale,
        key: String
    ): CharSequence? {
        var tempKey: String? = key
        var result: CharSequence? = null
        // Follow "@string/" references until a plain value is reached
        while (tempKey != null) {
            try {
                result = strings[locale]?.get(tempKey)
                tempKey = if (result != null && result.toString().startsWith(STRING_PREFIX)) {
                    result.toString().substring(STRING_PREFIX.length)
                } else {
                    null
                }
            } catch (e: Exception) {
                // On any exception, the raw value stored under the original key is returned
                // without following references.
                return strings[locale]?.get(key)
            }
        }

        return result
    }

    fun getQuantityStrings(locale: Locale): Map<String, Map<PluralKeyword, CharSequence>> {
        // toMap gives a snapshot copy, while getStringArrays below returns the stored inner map
        // itself.
        return quantityStrings[locale]?.toMap() ?: mapOf()
    }

    fun getStringArrays(locale: Locale): Map<String, Array<CharSequence>> {
        return stringArrays[locale] ?: mapOf<String, Array<CharSequence>>()
    }

    fun getStringArrays(locale: Locale, key: String): Array<CharSequence>? {
        var stringArray = stringArrays[locale]?.get(key)
        if (stringArray != null) {
            // An empty cached array marks a key without translated items
            return if (stringArray.isEmpty()) {
                null
            } else {
                stringArray
            }
        }
        var hasTran = false
        try {
            val resources = context.getResources()
            // An unknown name makes getIdentifier return 0, which makes obtainTypedArray throw, so
            // the catch takes over.
            val typedArray = resources.obtainTypedArray(
                    resources.getIdentifier(key, "array", context.packageName)
            )
            val value = TypedValue()
            val items = mutableListOf<CharSequence?>()
            for (i in 0 until typedArray.length()) {
                if (!typedArray.getValue(i, value)) {
                    continue
                }
                var item: CharSequence? = null
                // Items that reference a resource are looked up by entry name in this repository.
                // The resource's own text is used when no translation exists. A single translated
                // item is enough to set hasTran.
                if (value.resourceId > 0) {
                    val entryName = resources.getResourceEntryName(value.resourceId)
                    item = getString(locale, entryName)
                    if (item == null) {
                        item = value.string
                    } else {
                        hasTran = true
                    }
                } else {
                    item = value.string
                }
                if (item != null) {
                    items.add(item)
                }
            }
            // The TypedArray is recycled only on the success path.
            typedArray.recycle()
            if (items.isNotEmpty()) {
                stringArray = items.filterNotNull().toTypedArray()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            hasTran = false
        }
        // Arrays with no translated item are cached as an empty array. This call still returns the
        // built array, but later calls hit that empty marker and return null.
        if (!hasTran || stringArray == null || stringArray.isEmpty()) {
            setStringArrays(locale, key, arrayOf())
        } else {
            setStringArrays(locale, key, stringArray)
        }
        return stringArray
    }

    /**
     * Merges into the locale's existing strings, unlike setStrings, which first clears them.
     */
    fun putStrings(
        locale: Locale,
        newStrings: Map<String, CharSequence>
    ) {
        initStringsAndLocales(locale)
        this.strings[locale]?.putAll(newStrings)
    }

    fun setQuantityString(
        locale: Locale,
        key: String,
        quantityString: Map<PluralKeyword, CharSequence>
    ) {
        initQuantityStringsAndLocales(locale)
        quantityStrings[locale]?.put(key, quantityString)
    }

    fun setQuantityStrings(
        locale: Locale,
        quantityStrings: Map<String, Map<PluralKeyword, CharSequence>>
    ) {
        initQuantityStringsAndLocales(locale)
        // Replaces all plural entries for this locale with the given map.
        this.quantityStrings[locale]?.run {
            clear()
            putAll(quantityStrings)
        }
    }

    fun setString(
        locale: Locale,
        key: String,
        newString: CharSequence
    ) {
        initStringsAndLocales(locale)
        strings[locale]?.put(key, newString)
    }

    fun setStringArrays(
        locale: Locale,
        stringArrays: Map<String, Array<CharSequence>>
    ) {
        initStringArraysAndLocales(locale)
        this.stringArrays[locale]?.run {
            clear()
            putAll(stringArrays)
        }
    }

    fun setStringArrays(
        locale: Locale,
        key: String,
        newStringArrays: Array<CharSequence>
    ) {
        initStringArraysAndLocales(locale)
        stringArrays[locale]?.put(key, newStringArrays)
    }

    fun setStrings(
        locale: Locale,
        newStrings: Map<String, CharSequence>
    ) {
        initStringsAndLocales(locale)
        this.strings[locale]?.run {
            clear()
            putAll(newStrings)
        }
    }

    /**
     * Lists every locale that has an inner map in any of the three stores, including maps that
     * have been cleared.
     */
    override val supportedLocales: Set<Locale>
        get() = strings.keys + quantityStrings.keys + stringArrays.keys

    companion object{
        /**
         * Marks a stored value as a reference to another key. getString strips this prefix and
         * looks up the remainder.
         */
        const val STRING_PREFIX ="@string/"
    }
}
