/*
 * Despite its name, this factory yields a PreferenceController, not Android SharedPreferences; get
 * forwards to CoreModule.provideSharedPreferences through the static helper.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.controller.PreferenceController;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideSharedPreferencesFactory implements Factory<PreferenceController> {
  public final CoreModule module;

  public CoreModule_ProvideSharedPreferencesFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public PreferenceController get() {
    return provideSharedPreferences(module);
  }

  public static CoreModule_ProvideSharedPreferencesFactory create(CoreModule module) {
    return new CoreModule_ProvideSharedPreferencesFactory(module);
  }

  public static PreferenceController provideSharedPreferences(CoreModule instance) {
    // Each call asks the module again; a null controller makes checkNotNull throw a
    // NullPointerException with this message, so injected PreferenceController values are never
    // null.
    return Preconditions.checkNotNull(instance.provideSharedPreferences(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
