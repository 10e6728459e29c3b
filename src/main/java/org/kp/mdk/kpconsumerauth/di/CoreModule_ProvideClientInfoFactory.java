/*
 * Exposes CoreModule's provideClientInfo as a Factory of ClientInfo; get and the static helper
 * both delegate to the held module.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.model.ClientInfo;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideClientInfoFactory implements Factory<ClientInfo> {
  public final CoreModule module;

  public CoreModule_ProvideClientInfoFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public ClientInfo get() {
    return provideClientInfo(module);
  }

  public static CoreModule_ProvideClientInfoFactory create(CoreModule module) {
    return new CoreModule_ProvideClientInfoFactory(module);
  }

  public static ClientInfo provideClientInfo(CoreModule instance) {
    // A null from the module is rejected here: checkNotNull throws a NullPointerException carrying
    // this message, so get never returns null.
    return Preconditions.checkNotNull(instance.provideClientInfo(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
