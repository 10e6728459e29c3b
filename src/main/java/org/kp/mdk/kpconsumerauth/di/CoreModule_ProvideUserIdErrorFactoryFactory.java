/*
 * Makes CoreModule's UserIdErrorFactory injectable; get forwards to the static
 * provideUserIdErrorFactory, which calls the module method of the same name on every request.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.model.error.UserIdErrorFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideUserIdErrorFactoryFactory implements Factory<UserIdErrorFactory> {
  public final CoreModule module;

  public CoreModule_ProvideUserIdErrorFactoryFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public UserIdErrorFactory get() {
    return provideUserIdErrorFactory(module);
  }

  public static CoreModule_ProvideUserIdErrorFactoryFactory create(CoreModule module) {
    return new CoreModule_ProvideUserIdErrorFactoryFactory(module);
  }

  public static UserIdErrorFactory provideUserIdErrorFactory(CoreModule instance) {
    // No instance is cached here, and a null from the module becomes a NullPointerException with
    // this message rather than being returned.
    return Preconditions.checkNotNull(instance.provideUserIdErrorFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
