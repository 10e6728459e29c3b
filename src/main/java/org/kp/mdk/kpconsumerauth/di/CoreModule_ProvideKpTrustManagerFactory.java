/*
 * Routes requests for a KpTrustManager to CoreModule.provideKpTrustManager; create builds the
 * factory, and get calls the static helper on the stored module.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.util.security.KpTrustManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideKpTrustManagerFactory implements Factory<KpTrustManager> {
  public final CoreModule module;

  public CoreModule_ProvideKpTrustManagerFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public KpTrustManager get() {
    return provideKpTrustManager(module);
  }

  public static CoreModule_ProvideKpTrustManagerFactory create(CoreModule module) {
    return new CoreModule_ProvideKpTrustManagerFactory(module);
  }

  public static KpTrustManager provideKpTrustManager(CoreModule instance) {
    // checkNotNull makes a null trust manager fail at once with a NullPointerException and this
    // message, instead of returning null to the injecting code.
    return Preconditions.checkNotNull(instance.provideKpTrustManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
