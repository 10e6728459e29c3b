/*
 * Supplies AuthRepository instances to Dagger. The seven providers are stored when the factory is
 * made and resolved only inside get(), so each call yields a new repository wired with whatever
 * those providers return at that moment. create() is the static entry point for building the
 * factory, and newInstance() lets code that already holds the dependencies skip the providers
 * entirely.
 */
package org.kp.mdk.kpconsumerauth.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.handler.FailureHandler;
import org.kp.mdk.kpconsumerauth.handler.SuccessHandler;
import org.kp.mdk.kpconsumerauth.model.ClientInfo;
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig;
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator;
import org.kp.mdk.kpconsumerauth.request.RequestFactory;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  public final Provider<Context> contextProvider;
  public final Provider<EnvironmentConfig> envConfigProvider;
  public final Provider<ClientInfo> clientInfoProvider;
  public final Provider<KPRequestDecorator> decoratorProvider;
  public final Provider<SuccessHandler> successHandlerProvider;
  public final Provider<FailureHandler> failureHandlerProvider;
  public final Provider<RequestFactory> requestFactoryProvider;

  /**
   * Providers are kept, not called, so building the factory creates none of the dependencies.
   */
  public AuthRepository_Factory(Provider<Context> contextProvider, Provider<EnvironmentConfig> envConfigProvider, Provider<ClientInfo> clientInfoProvider, Provider<KPRequestDecorator> decoratorProvider, Provider<SuccessHandler> successHandlerProvider, Provider<FailureHandler> failureHandlerProvider, Provider<RequestFactory> requestFactoryProvider) {  
    this.contextProvider = contextProvider;
    this.envConfigProvider = envConfigProvider;
    this.clientInfoProvider = clientInfoProvider;
    this.decoratorProvider = decoratorProvider;
    this.successHandlerProvider = successHandlerProvider;
    this.failureHandlerProvider = failureHandlerProvider;
    this.requestFactoryProvider = requestFactoryProvider;
  }

  @Override
  public AuthRepository get() {  
    // Providers are invoked left to right in constructor parameter order; if one throws, the later
    // ones are not called and no repository is built.
    return newInstance(contextProvider.get(), envConfigProvider.get(), clientInfoProvider.get(), decoratorProvider.get(), successHandlerProvider.get(), failureHandlerProvider.get(), requestFactoryProvider.get());
  }

  public static AuthRepository_Factory create(Provider<Context> contextProvider, Provider<EnvironmentConfig> envConfigProvider, Provider<ClientInfo> clientInfoProvider, Provider<KPRequestDecorator> decoratorProvider, Provider<SuccessHandler> successHandlerProvider, Provider<FailureHandler> failureHandlerProvider, Provider<RequestFactory> requestFactoryProvider) {  
    return new AuthRepository_Factory(contextProvider, envConfigProvider, clientInfoProvider, decoratorProvider, successHandlerProvider, failureHandlerProvider, requestFactoryProvider);
  }

  /**
   * Applies no checks of its own; arguments reach the AuthRepository constructor exactly as given.
   */
  public static AuthRepository newInstance(Context context, EnvironmentConfig environmentConfig, ClientInfo clientInfo, KPRequestDecorator requestDecorator, SuccessHandler successHandler, FailureHandler failureHandler, RequestFactory rf) {  
    return new AuthRepository(context, environmentConfig, clientInfo, requestDecorator, successHandler, failureHandler, rf);
  }
}
