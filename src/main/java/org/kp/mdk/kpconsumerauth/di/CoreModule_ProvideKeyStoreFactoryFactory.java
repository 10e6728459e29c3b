/*
 * Yields the KeyStoreFactory from CoreModule through the Factory interface; get forwards to the
 * static provideKeyStoreFactory, which calls the module method of the same name.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.util.security.KeyStoreFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideKeyStoreFactoryFactory implements Factory<KeyStoreFactory> {
  public final CoreModule module;

  public CoreModule_ProvideKeyStoreFactoryFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public KeyStoreFactory get() {
    return provideKeyStoreFactory(module);
  }

  public static CoreModule_ProvideKeyStoreFactoryFactory create(CoreModule module) {
    return new CoreModule_ProvideKeyStoreFactoryFactory(module);
  }

  public static KeyStoreFactory provideKeyStoreFactory(CoreModule instance) {
    // The module's result must be non-null; otherwise checkNotNull throws a NullPointerException
    // carrying this message, and nothing is returned.
    return Preconditions.checkNotNull(instance.provideKeyStoreFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
