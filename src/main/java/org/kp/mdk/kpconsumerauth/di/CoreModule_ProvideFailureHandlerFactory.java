/*
 * Supplies a FailureHandler by delegating to CoreModule.provideFailureHandler; the factory holds
 * only the module, so every get call reaches the module again.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.handler.FailureHandler;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideFailureHandlerFactory implements Factory<FailureHandler> {
  public final CoreModule module;

  public CoreModule_ProvideFailureHandlerFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public FailureHandler get() {
    return provideFailureHandler(module);
  }

  public static CoreModule_ProvideFailureHandlerFactory create(CoreModule module) {
    return new CoreModule_ProvideFailureHandlerFactory(module);
  }

  public static FailureHandler provideFailureHandler(CoreModule instance) {
    // A null handler is not let through: checkNotNull throws a NullPointerException with this
    // message, so consumers can rely on a non-null FailureHandler.
    return Preconditions.checkNotNull(instance.provideFailureHandler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
