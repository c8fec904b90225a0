/*
 * Hands Restring the supported locales from CDLanguageResourceManager but returns empty string,
 * array and plural maps for every locale, so this loader itself supplies no translated text.
 */
package com.tormelin.component.languageresource.str

import com.tormelin.component.languageresource.CDLanguageResourceManager
import dev.b3nedikt.restring.PluralKeyword
import dev.b3nedikt.restring.Restring
import java.util.Locale

object CDStringsLoader : Restring.StringsLoader {
    private val locales = CDLanguageResourceManager.supportedLocales

    override fun getStringArrays(locale: Locale) = emptyMap<String, Array<CharSequence>>()

    override fun getStrings(locale: Locale) = emptyMap<String, CharSequence>()

    override fun getLocales() = locales

    override fun getQuantityStrings(locale: Locale) = emptyMap<String, Map<PluralKeyword, CharSequence>>()
}
