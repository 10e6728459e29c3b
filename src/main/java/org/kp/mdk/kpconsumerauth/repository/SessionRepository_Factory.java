/*
 * Supplies SessionRepository instances to Dagger from four providers: the business-error array,
 * the request decorator and two scheduled executors. get() resolves each provider per call and
 * passes the results to newInstance, which builds a new repository.
 */
package org.kp.mdk.kpconsumerauth.repository;

import dagger.internal.Factory;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError;
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator;

public final class SessionRepository_Factory implements Factory<SessionRepository> {
  public final Provider<OptionalBusinessError[]> optionalBizErrorsProvider;
  public final Provider<KPRequestDecorator> decoratorProvider;
  public final Provider<ScheduledThreadPoolExecutor> secureKeepAliveSessionTrackerProvider;
  /**
   * Same type as the provider above, so the compiler cannot catch the secure and open executors
   * being swapped; positional order alone keeps them apart.
   */
  public final Provider<ScheduledThreadPoolExecutor> openKeepAliveSessionTrackerProvider;

  public SessionRepository_Factory(Provider<OptionalBusinessError[]> optionalBizErrorsProvider, Provider<KPRequestDecorator> decoratorProvider, Provider<ScheduledThreadPoolExecutor> secureKeepAliveSessionTrackerProvider, Provider<ScheduledThreadPoolExecutor> openKeepAliveSessionTrackerProvider) {  
    this.optionalBizErrorsProvider = optionalBizErrorsProvider;
    this.decoratorProvider = decoratorProvider;
    this.secureKeepAliveSessionTrackerProvider = secureKeepAliveSessionTrackerProvider;
    this.openKeepAliveSessionTrackerProvider = openKeepAliveSessionTrackerProvider;
  }

  @Override
  public SessionRepository get() {  
    // The secure executor provider is read before the open one, matching the constructor's third
    // and fourth parameters.
    return newInstance(optionalBizErrorsProvider.get(), decoratorProvider.get(), secureKeepAliveSessionTrackerProvider.get(), openKeepAliveSessionTrackerProvider.get());
  }

  public static SessionRepository_Factory create(Provider<OptionalBusinessError[]> optionalBizErrorsProvider, Provider<KPRequestDecorator> decoratorProvider, Provider<ScheduledThreadPoolExecutor> secureKeepAliveSessionTrackerProvider, Provider<ScheduledThreadPoolExecutor> openKeepAliveSessionTrackerProvider) {  
    return new SessionRepository_Factory(optionalBizErrorsProvider, decoratorProvider, secureKeepAliveSessionTrackerProvider, openKeepAliveSessionTrackerProvider);
  }

  public static SessionRepository newInstance(OptionalBusinessError[] optionalBizErrors, KPRequestDecorator decorator, ScheduledThreadPoolExecutor secureKeepAliveSessionTracker, ScheduledThreadPoolExecutor openKeepAliveSessionTracker) {  
    // Passes both executors through as received; whether they are distinct objects is decided by
    // the caller.
    return new SessionRepository(optionalBizErrors, decorator, secureKeepAliveSessionTracker, openKeepAliveSessionTracker);
  }
}
