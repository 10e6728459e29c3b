/*
 * Provides the KpFullTrustManager held by CoreModule as an injectable Factory; both get and the
 * static helper go through the module's provideKpFullTrustManager on every call.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.util.security.KpFullTrustManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideKpFullTrustManagerFactory implements Factory<KpFullTrustManager> {
  public final CoreModule module;

  public CoreModule_ProvideKpFullTrustManagerFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public KpFullTrustManager get() {
    return provideKpFullTrustManager(module);
  }

  public static CoreModule_ProvideKpFullTrustManagerFactory create(CoreModule module) {
    return new CoreModule_ProvideKpFullTrustManagerFactory(module);
  }

  public static KpFullTrustManager provideKpFullTrustManager(CoreModule instance) {
    // Nothing is cached between calls, and a null from the module becomes a NullPointerException
    // with this message, so get returns only non-null values.
    return Preconditions.checkNotNull(instance.provideKpFullTrustManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
