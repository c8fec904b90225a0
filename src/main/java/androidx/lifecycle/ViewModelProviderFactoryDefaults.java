/*
 * Static helpers that route view-model factory calls. A varargs list of initializers goes to the
 * Factory companion to build a factory. The create overloads hand a model class to the given
 * factory, converting a Kotlin KClass to a Java Class first.
 */
package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;
import androidx.lifecycle.viewmodel.internal.ViewModelProviders;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.JvmStatic;
import kotlin.reflect.KClass;

import org.jetbrains.annotations.NotNull;

public final class ViewModelProviderFactoryDefaults {
   static {
      ViewModelProvider.Factory.Companion companion = ViewModelProvider.Factory.Companion;
   }

   @JvmStatic
   @NotNull
   public static final ViewModelProvider.Factory from(@NotNull ViewModelInitializer<?>... initializers) {
      return ViewModelProvider.Factory.Companion.from(initializers);
   }

   @NotNull
   public static final ViewModel create(ViewModelProvider.Factory factory, @NotNull KClass modelClass, @NotNull CreationExtras extras) {
      // Converts the KClass to its Java Class so that the factory's Class-and-extras create can be
      // called with the same extras.
      return factory.create(JvmClassMappingKt.getJavaClass(modelClass), extras);
   }

   @NotNull
   public static final ViewModel create(ViewModelProvider.Factory factory, @NotNull Class modelClass, @NotNull CreationExtras extras) {
      // The extras are dropped here, and only the class reaches the factory's one-argument create.
      return factory.create(modelClass);
   }

   @NotNull
   public static final ViewModel create(ViewModelProvider.Factory factory, @NotNull Class modelClass) {
      // Uses neither argument and returns whatever the shared ViewModelProviders helper gives
      // back.
      return ViewModelProviders.INSTANCE.unsupportedCreateViewModel$lifecycle_viewmodel_release();
   }
}
