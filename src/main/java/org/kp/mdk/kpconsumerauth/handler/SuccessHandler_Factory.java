/*
 * Lets Dagger create SuccessHandler objects from an OptionalBusinessError array: create() wraps
 * the provider, and get() resolves it and defers to newInstance for construction.
 */
package org.kp.mdk.kpconsumerauth.handler;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError;

public final class SuccessHandler_Factory implements Factory<SuccessHandler> {
  public final Provider<OptionalBusinessError[]> optionalBizErrorsProvider;

  public SuccessHandler_Factory(Provider<OptionalBusinessError[]> optionalBizErrorsProvider) {  
    this.optionalBizErrorsProvider = optionalBizErrorsProvider;
  }

  @Override
  public SuccessHandler get() {  
    // No caching here; repeated calls return distinct handlers.
    return newInstance(optionalBizErrorsProvider.get());
  }

  public static SuccessHandler_Factory create(Provider<OptionalBusinessError[]> optionalBizErrorsProvider) {  
    return new SuccessHandler_Factory(optionalBizErrorsProvider);
  }

  public static SuccessHandler newInstance(OptionalBusinessError[] optionalBizErrors) {  
    return new SuccessHandler(optionalBizErrors);
  }
}
