/*
 * Builds the objects behind MainComponent from a single CoreModule. Three bindings (the
 * SharedPreferences, PreferenceController and SessionController) are wrapped in DoubleCheck during
 * construction, so each is created once and then reused for the life of this component. Every
 * other getter assembles a fresh object graph on each call, taking simple dependencies from
 * CoreModule's static provision helpers and building request decorators through private helpers.
 * Instances come only from Builder, which refuses to build without a CoreModule.
 */
package org.kp.mdk.kpconsumerauth.di;

import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.kp.mdk.kpconsumerauth.controller.KeepAliveLifecycleController;
import org.kp.mdk.kpconsumerauth.controller.PreferenceController;
import org.kp.mdk.kpconsumerauth.controller.SessionController;
import org.kp.mdk.kpconsumerauth.repository.AuthRepository;
import org.kp.mdk.kpconsumerauth.repository.ForgotUserIdRepository;
import org.kp.mdk.kpconsumerauth.repository.SessionRepository;
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator;
import org.kp.mdk.kpconsumerauth.util.security.SecurityUtil;

public final class DaggerMainComponent implements MainComponent {
  /**
   * Passed to every static provision helper, and read again by the getters on each call rather
   * than captured once.
   */
  public final CoreModule coreModule;

  /**
   * Set once in initialize; backs getSharedPreference, not getPreferenceController, despite the
   * near-identical name of the next field.
   */
  public Provider<SharedPreferences> provideSharedPreferenceProvider;

  public Provider<PreferenceController> provideSharedPreferencesProvider;

  public Provider<SessionController> provideSessionControllerProvider;

  private DaggerMainComponent(CoreModule coreModuleParam) {
    this.coreModule = coreModuleParam;
    initialize(coreModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each call makes a new KPRequestDecorator around a new SecurityUtil, so repositories from
   * separate getter calls never share a decorator.
   */
  private KPRequestDecorator getKPRequestDecorator() {
    return new KPRequestDecorator(getSecurityUtil());
  }

  private SecurityUtil getSecurityUtil() {
    // The key store factory and both trust managers are requested from the module on every call.
    return new SecurityUtil(CoreModule_ProvideKeyStoreFactoryFactory.provideKeyStoreFactory(coreModule), CoreModule_ProvideKpTrustManagerFactory.provideKpTrustManager(coreModule), CoreModule_ProvideKpFullTrustManagerFactory.provideKpFullTrustManager(coreModule));
  }

  private SessionRepository getSessionRepository() {
    // The two executor arguments come from two separate calls to the same module helper; whether
    // they are one executor or two depends on that helper.
    return new SessionRepository(coreModule.provideOptionalBusinessError(), getKPRequestDecorator(), CoreModule_ProvideScheduledThreadPoolExecutorFactory.provideScheduledThreadPoolExecutor(coreModule), CoreModule_ProvideScheduledThreadPoolExecutorFactory.provideScheduledThreadPoolExecutor(coreModule));
  }

  @SuppressWarnings("unchecked")
  private void initialize(final CoreModule coreModuleParam) {
    // DoubleCheck makes the first get() create the value and later calls, from any thread, return
    // that same object; these three are the component's only cached bindings.
    this.provideSharedPreferenceProvider = DoubleCheck.provider(CoreModule_ProvideSharedPreferenceFactory.create(coreModuleParam));
    this.provideSharedPreferencesProvider = DoubleCheck.provider(CoreModule_ProvideSharedPreferencesFactory.create(coreModuleParam));
    this.provideSessionControllerProvider = DoubleCheck.provider(CoreModule_ProvideSessionControllerFactory.create(coreModuleParam));
  }

  @Override
  public AuthRepository getAuthRepository() {
    // A new AuthRepository and a new decorator chain are built on every call, so a caller that
    // needs one shared repository must keep the returned reference.
    return new AuthRepository(CoreModule_ProvideContextFactory.provideContext(coreModule), CoreModule_ProvideEnvConfigFactory.provideEnvConfig(coreModule), CoreModule_ProvideClientInfoFactory.provideClientInfo(coreModule), getKPRequestDecorator(), CoreModule_ProvideSuccessHandlerFactory.provideSuccessHandler(coreModule), CoreModule_ProvideFailureHandlerFactory.provideFailureHandler(coreModule), CoreModule_ProvideRequestFactoryFactory.provideRequestFactory(coreModule));
  }

  @Override
  public ForgotUserIdRepository getForgotUserIdRepository() {
    return new ForgotUserIdRepository(CoreModule_ProvideContextFactory.provideContext(coreModule), CoreModule_ProvideEnvConfigFactory.provideEnvConfig(coreModule), CoreModule_ProvideClientInfoFactory.provideClientInfo(coreModule), getKPRequestDecorator(), CoreModule_ProvideUserIdErrorFactoryFactory.provideUserIdErrorFactory(coreModule), CoreModule_ProvideHttpErrorFactoryFactory.provideHttpErrorFactory(coreModule));
  }

  @Override
  public KeepAliveLifecycleController getKeepAliveLifecycleController() {
    // The SessionRepository passed here is also built fresh per call, so each controller gets its
    // own.
    return new KeepAliveLifecycleController(CoreModule_ProvideContextFactory.provideContext(coreModule), CoreModule_ProvideEnvConfigFactory.provideEnvConfig(coreModule), CoreModule_ProvideClientInfoFactory.provideClientInfo(coreModule), coreModule.provideEventHandler(), getSessionRepository());
  }

  @Override
  public PreferenceController getPreferenceController() {
    // Returns the cached PreferenceController held by provideSharedPreferencesProvider.
    return provideSharedPreferencesProvider.get();
  }

  @Override
  public SessionController getSessionController() {
    return provideSessionControllerProvider.get();
  }

  @Override
  public SharedPreferences getSharedPreference() {
    return provideSharedPreferenceProvider.get();
  }

  public static final class Builder {
    public CoreModule coreModule;

    private Builder() {
    }

    public MainComponent build() {
      // Throws IllegalStateException when coreModule was never set, because no binding can be
      // built without it.
      Preconditions.checkBuilderRequirement(coreModule, CoreModule.class);
      return new DaggerMainComponent(coreModule);
    }

    public Builder coreModule(CoreModule coreModule) {
      // Rejects null at once with a NullPointerException and returns the builder so the call can
      // be chained before build.
      this.coreModule = Preconditions.checkNotNull(coreModule);
      return this;
    }
  }
}
