/*
 * Stand-in for Restring (dev.b3nedikt.restring.Restring), which no reachable registry serves.
 * Written from the project's callers (CDLanguageResourceManager, CDLanguageBizManager,
 * CDStringsLoader): it holds the current locale and a MutableStringRepository, and wraps a
 * Context or Resources so that getString/getText/getQuantityString/getQuantityText/
 * getStringArray/getTextArray first look up the resource's entry name in the repository for the
 * current locale, and fall back to the app's own resources when it has no entry.
 */
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.icu.text.PluralRules
import java.util.Locale

object Restring {

    /** A source of strings per locale; what is not given counts as empty. */
    interface StringsLoader {
        fun getLocales(): List<Locale>

        fun getStrings(locale: Locale): Map<String, CharSequence> = emptyMap()

        fun getQuantityStrings(locale: Locale): Map<String, Map<PluralKeyword, CharSequence>> = emptyMap()

        fun getStringArrays(locale: Locale): Map<String, Array<CharSequence>> = emptyMap()
    }

    private var appContext: Context? = null
    private var currentLocale: Locale = Locale.getDefault()
    private var repository: MutableStringRepository? = null

    @JvmStatic
    fun init(context: Context) {
        // This stub only stores the application context and reads it nowhere else. Restring's own
        // init sets up a default string repository, but here no repository is set. Until
        // setStringRepository is called, every lookup falls back to the app's own resources.
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun setLocale(locale: Locale) {
        currentLocale = locale
    }

    @JvmStatic
    fun getLocale(): Locale = currentLocale

    /** Null leaves only the app's own strings. */
    @JvmStatic
    fun setStringRepository(repository: MutableStringRepository?) {
        this.repository = repository
    }

    @JvmStatic
    fun wrapContext(base: Context): Context = RestringContext(base)

    @JvmStatic
    fun wrapResources(context: Context, resources: Resources): Resources = RestringResources(resources)

    private fun entryName(resources: Resources, id: Int, type: String): String? = try {
        if (resources.getResourceTypeName(id) == type) resources.getResourceEntryName(id) else null
    } catch (e: Resources.NotFoundException) {
        null
    }

    internal fun text(resources: Resources, id: Int): CharSequence? {
        val repo = repository ?: return null
        val name = entryName(resources, id, "string") ?: return null
        return repo.strings[currentLocale]?.get(name)
    }

    internal fun quantityText(resources: Resources, id: Int, quantity: Int): CharSequence? {
        val repo = repository ?: return null
        val name = entryName(resources, id, "plurals") ?: return null
        val forms = repo.quantityStrings[currentLocale]?.get(name) ?: return null
        val keyword = try {
            PluralKeyword.valueOf(PluralRules.forLocale(currentLocale).select(quantity.toDouble()).uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            PluralKeyword.OTHER
        }
        return forms[keyword] ?: forms[PluralKeyword.OTHER]
    }

    internal fun textArray(resources: Resources, id: Int): Array<CharSequence>? {
        val repo = repository ?: return null
        val name = entryName(resources, id, "array") ?: return null
        return repo.stringArrays[currentLocale]?.get(name)
    }

    internal fun format(text: CharSequence, args: Array<out Any?>): String =
        String.format(currentLocale, text.toString(), *args)

    private class RestringContext(base: Context) : ContextWrapper(base) {
        private var wrapped: Resources? = null

        override fun getResources(): Resources {
            val base = baseContext.resources
            val current = wrapped
            if (current is RestringResources && current.base === base) {
                return current
            }
            return RestringResources(base).also { wrapped = it }
        }
    }
}

/** Resources that answer strings from Restring's repository first. */
internal class RestringResources(val base: Resources) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    override fun getText(id: Int): CharSequence = Restring.text(base, id) ?: base.getText(id)

    override fun getText(id: Int, def: CharSequence?): CharSequence? = Restring.text(base, id) ?: base.getText(id, def)

    override fun getString(id: Int): String = Restring.text(base, id)?.toString() ?: base.getString(id)

    override fun getString(id: Int, vararg formatArgs: Any?): String =
        Restring.text(base, id)?.let { Restring.format(it, formatArgs) } ?: base.getString(id, *formatArgs)

    override fun getQuantityText(id: Int, quantity: Int): CharSequence =
        Restring.quantityText(base, id, quantity) ?: base.getQuantityText(id, quantity)

    override fun getQuantityString(id: Int, quantity: Int): String =
        Restring.quantityText(base, id, quantity)?.toString() ?: base.getQuantityString(id, quantity)

    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String =
        Restring.quantityText(base, id, quantity)?.let { Restring.format(it, formatArgs) }
            ?: base.getQuantityString(id, quantity, *formatArgs)

    override fun getTextArray(id: Int): Array<CharSequence> = Restring.textArray(base, id) ?: base.getTextArray(id)

    override fun getStringArray(id: Int): Array<String> =
        Restring.textArray(base, id)?.map { it.toString() }?.toTypedArray() ?: base.getStringArray(id)
}
