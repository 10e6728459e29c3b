/*
 * Makes the ScheduledThreadPoolExecutor from CoreModule injectable; get calls the static helper,
 * which asks the module's provideScheduledThreadPoolExecutor each time.
 */
package org.kp.mdk.kpconsumerauth.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ScheduledThreadPoolExecutor;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoreModule_ProvideScheduledThreadPoolExecutorFactory implements Factory<ScheduledThreadPoolExecutor> {
  public final CoreModule module;

  public CoreModule_ProvideScheduledThreadPoolExecutorFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public ScheduledThreadPoolExecutor get() {
    // The factory keeps no executor itself, so whether repeated get calls share one pool depends
    // on what the module method returns.
    return provideScheduledThreadPoolExecutor(module);
  }

  public static CoreModule_ProvideScheduledThreadPoolExecutorFactory create(CoreModule module) {
    return new CoreModule_ProvideScheduledThreadPoolExecutorFactory(module);
  }

  public static ScheduledThreadPoolExecutor provideScheduledThreadPoolExecutor(CoreModule instance) {
    // A null executor is rejected with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideScheduledThreadPoolExecutor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
