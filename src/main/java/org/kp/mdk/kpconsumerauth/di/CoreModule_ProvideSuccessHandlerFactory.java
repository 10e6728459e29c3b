/*
 * Exposes CoreModule.provideSuccessHandler as a Factory of SuccessHandler; create wraps a module,
 * and get calls the static helper with it.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.handler.SuccessHandler;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideSuccessHandlerFactory implements Factory<SuccessHandler> {
  public final CoreModule module;

  public CoreModule_ProvideSuccessHandlerFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public SuccessHandler get() {
    return provideSuccessHandler(module);
  }

  public static CoreModule_ProvideSuccessHandlerFactory create(CoreModule module) {
    return new CoreModule_ProvideSuccessHandlerFactory(module);
  }

  public static SuccessHandler provideSuccessHandler(CoreModule instance) {
    // The module's result is checked: a null throws a NullPointerException with this message, so
    // code that receives a SuccessHandler need not test it for null.
    return Preconditions.checkNotNull(instance.provideSuccessHandler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
