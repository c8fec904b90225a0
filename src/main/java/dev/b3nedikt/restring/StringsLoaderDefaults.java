/*
 * Default bodies for the three loader methods of Restring.StringsLoader: each returns an empty map
 * whatever the loader or locale. The access methods only forward to the matching default, so a
 * loader that overrides nothing provides no strings, plurals or arrays.
 */
package dev.b3nedikt.restring;

import java.util.Locale;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class StringsLoaderDefaults {

  public static Map accessGetStrings(Restring.StringsLoader stringsLoader, Locale locale) {
    return getStrings(stringsLoader, locale);
  }

  public static Map accessGetQuantityStrings(Restring.StringsLoader stringsLoader, Locale locale) {
    return getQuantityStrings(stringsLoader, locale);
  }

  public static Map accessGetStringArrays(Restring.StringsLoader stringsLoader, Locale locale) {
    return getStringArrays(stringsLoader, locale);
  }

  /**
   * The Kotlin empty map is read-only; a caller that tries to put into it gets an
   * UnsupportedOperationException.
   */
  @NotNull
  public static Map getStrings(Restring.StringsLoader stringsLoader, @NotNull Locale locale) {
    return MapsKt.emptyMap();
  }

  @NotNull
  public static Map getQuantityStrings(Restring.StringsLoader stringsLoader, @NotNull Locale locale) {
    return MapsKt.emptyMap();
  }

  @NotNull
  public static Map getStringArrays(Restring.StringsLoader stringsLoader, @NotNull Locale locale) {
    return MapsKt.emptyMap();
  }
}
