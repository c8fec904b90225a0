/*
 * Stand-in for Restring's MutableStringRepository (dev.b3nedikt.restring, not served), written
 * from the project's CDStringRepository, which implements it: per locale, strings, plural
 * strings and string arrays keyed by resource entry name. Resources wrapped by Restring read
 * these maps first.
 */
package dev.b3nedikt.restring

import java.util.Locale

interface MutableStringRepository {
    val supportedLocales: Set<Locale>
    val strings: MutableMap<Locale, MutableMap<String, CharSequence>>
    val quantityStrings: MutableMap<Locale, MutableMap<String, Map<PluralKeyword, CharSequence>>>
    val stringArrays: MutableMap<Locale, MutableMap<String, Array<CharSequence>>>
}
