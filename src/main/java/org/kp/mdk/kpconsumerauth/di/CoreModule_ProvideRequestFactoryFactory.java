/*
 * Exposes CoreModule.provideRequestFactory as a Factory of RequestFactory; create stores the
 * module, and each get calls through the static provideRequestFactory.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.request.RequestFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideRequestFactoryFactory implements Factory<RequestFactory> {
  public final CoreModule module;

  public CoreModule_ProvideRequestFactoryFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public RequestFactory get() {
    return provideRequestFactory(module);
  }

  public static CoreModule_ProvideRequestFactoryFactory create(CoreModule module) {
    return new CoreModule_ProvideRequestFactoryFactory(module);
  }

  public static RequestFactory provideRequestFactory(CoreModule instance) {
    // The module must not return null; if it does, checkNotNull throws a NullPointerException with
    // this message, so get never hands out a null RequestFactory.
    return Preconditions.checkNotNull(instance.provideRequestFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
