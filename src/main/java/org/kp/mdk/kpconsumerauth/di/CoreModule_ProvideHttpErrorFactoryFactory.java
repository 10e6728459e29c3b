/*
 * Makes CoreModule's HttpErrorFactory injectable: create wraps a module, get calls the static
 * provideHttpErrorFactory, and that method asks the module for the object.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.model.error.HttpErrorFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideHttpErrorFactoryFactory implements Factory<HttpErrorFactory> {
  public final CoreModule module;

  public CoreModule_ProvideHttpErrorFactoryFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public HttpErrorFactory get() {
    return provideHttpErrorFactory(module);
  }

  public static CoreModule_ProvideHttpErrorFactoryFactory create(CoreModule module) {
    return new CoreModule_ProvideHttpErrorFactoryFactory(module);
  }

  public static HttpErrorFactory provideHttpErrorFactory(CoreModule instance) {
    // The result is checked before it is returned; a null from the module throws a
    // NullPointerException with this message rather than reaching whoever injects it.
    return Preconditions.checkNotNull(instance.provideHttpErrorFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
