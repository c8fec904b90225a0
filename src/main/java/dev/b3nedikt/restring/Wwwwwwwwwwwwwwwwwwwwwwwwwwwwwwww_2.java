package dev.b3nedikt.restring;

import java.util.Locale;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww_2 {

  public static Map Wwwwwwwwwwwwwwwwwwwwwwwwwwwww(Restring.StringsLoader stringsLoader, Locale locale) {
    return Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(stringsLoader, locale);
  }

  public static Map Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Restring.StringsLoader stringsLoader, Locale locale) {
    return Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(stringsLoader, locale);
  }

  public static Map Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Restring.StringsLoader stringsLoader, Locale locale) {
    return Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(stringsLoader, locale);
  }

  @NotNull
  public static Map Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Restring.StringsLoader stringsLoader, @NotNull Locale locale) {
    return MapsKt.emptyMap();
  }

  @NotNull
  public static Map Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Restring.StringsLoader stringsLoader, @NotNull Locale locale) {
    return MapsKt.emptyMap();
  }

  @NotNull
  public static Map Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(Restring.StringsLoader stringsLoader, @NotNull Locale locale) {
    return MapsKt.emptyMap();
  }
}
