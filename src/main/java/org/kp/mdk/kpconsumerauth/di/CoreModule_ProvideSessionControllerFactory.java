/*
 * Provides the SessionController from CoreModule through the Factory interface; get forwards to
 * the static helper, which calls provideSessionController on the stored module.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.kp.mdk.kpconsumerauth.controller.SessionController;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideSessionControllerFactory implements Factory<SessionController> {
  public final CoreModule module;

  public CoreModule_ProvideSessionControllerFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public SessionController get() {
    return provideSessionController(module);
  }

  public static CoreModule_ProvideSessionControllerFactory create(CoreModule module) {
    return new CoreModule_ProvideSessionControllerFactory(module);
  }

  public static SessionController provideSessionController(CoreModule instance) {
    // The result passes through checkNotNull, so a null from the module throws a
    // NullPointerException with this message instead of being injected.
    return Preconditions.checkNotNull(instance.provideSessionController(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
