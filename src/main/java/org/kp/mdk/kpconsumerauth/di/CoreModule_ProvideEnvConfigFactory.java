/*
 * Wraps CoreModule.provideEnvConfig in a Factory of EnvironmentConfig; create builds the factory
 * around a module, and get forwards every request to the static provideEnvConfig.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideEnvConfigFactory implements Factory<EnvironmentConfig> {
  public final CoreModule module;

  public CoreModule_ProvideEnvConfigFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public EnvironmentConfig get() {
    return provideEnvConfig(module);
  }

  public static CoreModule_ProvideEnvConfigFactory create(CoreModule module) {
    return new CoreModule_ProvideEnvConfigFactory(module);
  }

  public static EnvironmentConfig provideEnvConfig(CoreModule instance) {
    // The non-null check turns a null configuration into an immediate NullPointerException with
    // this message, instead of passing the null on to the code that depends on it.
    return Preconditions.checkNotNull(instance.provideEnvConfig(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
