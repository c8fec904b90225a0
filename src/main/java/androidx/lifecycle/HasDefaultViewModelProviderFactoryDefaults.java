/*
 * Supplies the default view-model creation extras, which are always the shared empty
 * CreationExtras instance; the factory argument is never read, so any value, even null, gives the
 * same result.
 */
package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;

import org.jetbrains.annotations.NotNull;

public final class HasDefaultViewModelProviderFactoryDefaults {
   @NotNull
   public static final CreationExtras getDefaultViewModelCreationExtras(HasDefaultViewModelProviderFactory factory) {
      return CreationExtras.Empty.INSTANCE;
   }
}
