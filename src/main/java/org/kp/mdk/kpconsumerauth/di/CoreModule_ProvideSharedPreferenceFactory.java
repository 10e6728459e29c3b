/*
 * Supplies Android SharedPreferences from CoreModule.provideSharedPreference. This singular-named
 * factory returns SharedPreferences, while the plural-named one returns a PreferenceController.
 */
package org.kp.mdk.kpconsumerauth.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideSharedPreferenceFactory implements Factory<SharedPreferences> {
  public final CoreModule module;

  public CoreModule_ProvideSharedPreferenceFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreference(module);
  }

  public static CoreModule_ProvideSharedPreferenceFactory create(CoreModule module) {
    return new CoreModule_ProvideSharedPreferenceFactory(module);
  }

  public static SharedPreferences provideSharedPreference(CoreModule instance) {
    // A null preferences object from the module throws a NullPointerException with this message,
    // so get never returns null.
    return Preconditions.checkNotNull(instance.provideSharedPreference(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
