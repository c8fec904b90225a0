/*
 * Stand-in for Restring's PluralKeyword (dev.b3nedikt.restring), which no reachable registry
 * serves: the plural categories a quantity string is kept under, named as in Unicode's plural
 * rules (what android.icu.text.PluralRules.select returns, upper-cased).
 */
package dev.b3nedikt.restring

enum class PluralKeyword {
    ZERO, ONE, TWO, FEW, MANY, OTHER
}
