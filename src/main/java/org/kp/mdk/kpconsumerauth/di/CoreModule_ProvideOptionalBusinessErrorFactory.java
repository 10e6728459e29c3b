/*
 * Supplies the OptionalBusinessError array from CoreModule.provideOptionalBusinessError through
 * the Factory interface, forwarding each get to the module.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;

import org.jetbrains.annotations.Nullable;
import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideOptionalBusinessErrorFactory implements Factory<OptionalBusinessError[]> {
  public final CoreModule module;

  public CoreModule_ProvideOptionalBusinessErrorFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  @Nullable
  public OptionalBusinessError[] get() {
    return provideOptionalBusinessError(module);
  }

  public static CoreModule_ProvideOptionalBusinessErrorFactory create(CoreModule module) {
    return new CoreModule_ProvideOptionalBusinessErrorFactory(module);
  }

  @Nullable
  public static OptionalBusinessError[] provideOptionalBusinessError(CoreModule instance) {
    // No null check is made, so callers may receive a null array, as the Nullable marks state, as
    // well as an array of any length the module returns, including an empty one.
    return instance.provideOptionalBusinessError();
  }
}
