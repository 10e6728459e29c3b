/*
 * Exposes CoreModule.provideEventHandler as a Factory of EventHandler, forwarding each get to the
 * module through the static helper.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;

import org.jetbrains.annotations.Nullable;
import org.kp.mdk.kpconsumerauth.model.EventHandler;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideEventHandlerFactory implements Factory<EventHandler> {
  public final CoreModule module;

  public CoreModule_ProvideEventHandlerFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  @Nullable
  public EventHandler get() {
    return provideEventHandler(module);
  }

  public static CoreModule_ProvideEventHandlerFactory create(CoreModule module) {
    return new CoreModule_ProvideEventHandlerFactory(module);
  }

  @Nullable
  public static EventHandler provideEventHandler(CoreModule instance) {
    // No non-null check is made here, unlike the other module factories, so a null handler from
    // the module reaches callers, as the Nullable marks state.
    return instance.provideEventHandler();
  }
}
