/*
 * Lets Dagger create FailureHandler objects: get() reads the OptionalBusinessError array from its
 * provider at call time and passes it to newInstance, which calls the constructor directly.
 */
package org.kp.mdk.kpconsumerauth.handler;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError;

public final class FailureHandler_Factory implements Factory<FailureHandler> {
  public final Provider<OptionalBusinessError[]> optionalBizErrorsProvider;

  public FailureHandler_Factory(Provider<OptionalBusinessError[]> optionalBizErrorsProvider) {  
    this.optionalBizErrorsProvider = optionalBizErrorsProvider;
  }

  @Override
  public FailureHandler get() {  
    // Each call produces a new handler with whatever array the provider returns then.
    return newInstance(optionalBizErrorsProvider.get());
  }

  public static FailureHandler_Factory create(Provider<OptionalBusinessError[]> optionalBizErrorsProvider) {  
    return new FailureHandler_Factory(optionalBizErrorsProvider);
  }

  public static FailureHandler newInstance(OptionalBusinessError[] optionalBizErrors) {  
    return new FailureHandler(optionalBizErrors);
  }
}
