/*
 * Supplies ForgotUserIdRepository instances to Dagger. It keeps six providers, among them the
 * user-id and HTTP error factories, and resolves all of them only when get() runs, building a new
 * repository per call. newInstance() performs the same construction for callers that already hold
 * the dependencies, and create() is the static way to obtain the factory.
 */
package org.kp.mdk.kpconsumerauth.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.model.ClientInfo;
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig;
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorFactory;
import org.kp.mdk.kpconsumerauth.model.error.UserIdErrorFactory;
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator;

public final class ForgotUserIdRepository_Factory implements Factory<ForgotUserIdRepository> {
  public final Provider<Context> contextProvider;
  public final Provider<EnvironmentConfig> envConfigProvider;
  public final Provider<ClientInfo> clientInfoProvider;
  public final Provider<KPRequestDecorator> decoratorProvider;
  public final Provider<UserIdErrorFactory> userIdErrorFactoryProvider;
  public final Provider<HttpErrorFactory> httpErrorFactoryProvider;

  /**
   * Stores the providers without invoking them, so no dependency is created until get() is called.
   */
  public ForgotUserIdRepository_Factory(Provider<Context> contextProvider, Provider<EnvironmentConfig> envConfigProvider, Provider<ClientInfo> clientInfoProvider, Provider<KPRequestDecorator> decoratorProvider, Provider<UserIdErrorFactory> userIdErrorFactoryProvider, Provider<HttpErrorFactory> httpErrorFactoryProvider) {  
    this.contextProvider = contextProvider;
    this.envConfigProvider = envConfigProvider;
    this.clientInfoProvider = clientInfoProvider;
    this.decoratorProvider = decoratorProvider;
    this.userIdErrorFactoryProvider = userIdErrorFactoryProvider;
    this.httpErrorFactoryProvider = httpErrorFactoryProvider;
  }

  @Override
  public ForgotUserIdRepository get() {  
    // The six providers are called in constructor parameter order on every get(); a failure in any
    // one stops construction before the repository exists.
    return newInstance(contextProvider.get(), envConfigProvider.get(), clientInfoProvider.get(), decoratorProvider.get(), userIdErrorFactoryProvider.get(), httpErrorFactoryProvider.get());
  }

  public static ForgotUserIdRepository_Factory create(Provider<Context> contextProvider, Provider<EnvironmentConfig> envConfigProvider, Provider<ClientInfo> clientInfoProvider, Provider<KPRequestDecorator> decoratorProvider, Provider<UserIdErrorFactory> userIdErrorFactoryProvider, Provider<HttpErrorFactory> httpErrorFactoryProvider) {  
    return new ForgotUserIdRepository_Factory(contextProvider, envConfigProvider, clientInfoProvider, decoratorProvider, userIdErrorFactoryProvider, httpErrorFactoryProvider);
  }

  public static ForgotUserIdRepository newInstance(Context context, EnvironmentConfig environmentConfig, ClientInfo clientInfo, KPRequestDecorator requestDecorator, UserIdErrorFactory errorFactory, HttpErrorFactory httpErrorFactory) {  
    // Arguments go to the constructor unchanged, so the repository uses exactly the error
    // factories passed here.
    return new ForgotUserIdRepository(context, environmentConfig, clientInfo, requestDecorator, errorFactory, httpErrorFactory);
  }
}
