/*
 * Builds KeepAliveLifecycleController instances from five injected providers. A factory is made
 * through create or the constructor. Each get call then resolves every provider and passes the
 * values to newInstance, which calls the controller constructor.
 */
package org.kp.mdk.kpconsumerauth.controller;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.model.ClientInfo;
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig;
import org.kp.mdk.kpconsumerauth.model.EventHandler;
import org.kp.mdk.kpconsumerauth.repository.SessionRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KeepAliveLifecycleController_Factory implements Factory<KeepAliveLifecycleController> {
  // The fields hold providers rather than resolved values, so the dependencies are fetched at each
  // get call and not when the factory is built.
  public final Provider<Context> clientContextProvider;

  public final Provider<EnvironmentConfig> envConfigProvider;

  public final Provider<ClientInfo> clientInfoProvider;

  public final Provider<EventHandler> eventHandlerProvider;

  public final Provider<SessionRepository> sessionRepositoryProvider;

  public KeepAliveLifecycleController_Factory(Provider<Context> clientContextProvider,
      Provider<EnvironmentConfig> envConfigProvider, Provider<ClientInfo> clientInfoProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.clientContextProvider = clientContextProvider;
    this.envConfigProvider = envConfigProvider;
    this.clientInfoProvider = clientInfoProvider;
    this.eventHandlerProvider = eventHandlerProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public KeepAliveLifecycleController get() {
    // Providers are read in constructor-argument order: context, environment config, client info,
    // event handler, session repository. The factory keeps no instance, so any reuse of a
    // controller can only come from the providers themselves.
    return newInstance(clientContextProvider.get(), envConfigProvider.get(), clientInfoProvider.get(), eventHandlerProvider.get(), sessionRepositoryProvider.get());
  }

  public static KeepAliveLifecycleController_Factory create(
      Provider<Context> clientContextProvider, Provider<EnvironmentConfig> envConfigProvider,
      Provider<ClientInfo> clientInfoProvider, Provider<EventHandler> eventHandlerProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new KeepAliveLifecycleController_Factory(clientContextProvider, envConfigProvider, clientInfoProvider, eventHandlerProvider, sessionRepositoryProvider);
  }

  // Takes already-resolved values, so a caller holding concrete objects can build the controller
  // without wrapping them in providers.
  public static KeepAliveLifecycleController newInstance(Context clientContext,
      EnvironmentConfig envConfig, ClientInfo clientInfo, EventHandler eventHandler,
      SessionRepository sessionRepository) {
    return new KeepAliveLifecycleController(clientContext, envConfig, clientInfo, eventHandler, sessionRepository);
  }
}
