/*
 * Supplies the objects MainComponent builds its graph from. The context, configuration and event
 * hooks given to a constructor are returned as they are, while factories, trust managers, an
 * executor and the two result handlers are built on request. Providers marked @Singleton run once
 * per component; the rest make a new object at every injection. The optional business error array
 * given at construction reaches both handlers.
 */
package org.kp.mdk.kpconsumerauth.di

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import java.util.concurrent.ScheduledThreadPoolExecutor
import javax.inject.Singleton
import org.kp.mdk.kpconsumerauth.controller.PreferenceController
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.handler.FailureHandler
import org.kp.mdk.kpconsumerauth.handler.SuccessHandler
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorFactory
import org.kp.mdk.kpconsumerauth.model.error.UserIdErrorFactory
import org.kp.mdk.kpconsumerauth.request.RequestFactory
import org.kp.mdk.kpconsumerauth.util.security.KeyStoreFactory
import org.kp.mdk.kpconsumerauth.util.security.KpFullTrustManager
import org.kp.mdk.kpconsumerauth.util.security.KpTrustManager

@Module
open class CoreModule(internal val context: Context) {

    /**
     * Set only by the two secondary constructors; a module built with the single-argument
     * constructor, as DaggerWrapper builds it, throws UninitializedPropertyAccessException when
     * provideEnvConfig or provideClientInfo reads them.
     */
    private lateinit var envConfig: EnvironmentConfig
    private lateinit var clientInfo: ClientInfo
    /**
     * Both stay null unless the five-argument constructor supplies them, and their providers then
     * pass that null on.
     */
    private var eventHandler: EventHandler? = null
    private var optionalBusinessError: Array<OptionalBusinessError>? = null

    constructor(
        ctx: Context,
        eConfig: EnvironmentConfig,
        cInfo: ClientInfo,
        evHandler: EventHandler? = null,
        optBizErrors: Array<OptionalBusinessError>?
    ) : this(ctx) {
        envConfig = eConfig
        clientInfo = cInfo
        eventHandler = evHandler
        optionalBusinessError = optBizErrors
    }

    constructor(ctx: Context, eConfig: EnvironmentConfig, cInfo: ClientInfo) : this(ctx) {
        envConfig = eConfig
        clientInfo = cInfo
    }

    @Provides
    fun provideContext(): Context {
        return context
    }


    @Provides
    fun provideEnvConfig(): EnvironmentConfig {
        return envConfig
    }

    @Provides
    fun provideClientInfo(): ClientInfo {
        return clientInfo
    }

    @Provides
    fun provideEventHandler(): EventHandler? {
        return eventHandler
    }

    @Singleton
    @Provides
    open fun provideSharedPreferences() : PreferenceController {
        return PreferenceController(context)
    }

    /**
     * Dagger binds by return type, so this method and provideSharedPreferences serve different
     * types: this one gives one app-private SharedPreferences file named kpconsumerauth per
     * component.
     */
    @Singleton
    @Provides
    open fun provideSharedPreference() : SharedPreferences {
        return context.getSharedPreferences("kpconsumerauth", Context.MODE_PRIVATE)
    }

    @Provides
    fun provideHttpErrorFactory(): HttpErrorFactory {
        return HttpErrorFactory()
    }

    @Provides
    fun provideRequestFactory(): RequestFactory {
        return RequestFactory()
    }

    @Provides
    fun provideKeyStoreFactory(): KeyStoreFactory {
        return KeyStoreFactory()
    }

    @Provides
    fun provideKpFullTrustManager(): KpFullTrustManager {
        return KpFullTrustManager()
    }

    @Provides
    fun provideKpTrustManager(): KpTrustManager {
        return KpTrustManager()
    }

    @Provides
    fun provideScheduledThreadPoolExecutor(): ScheduledThreadPoolExecutor {
        // A core pool of one thread runs scheduled tasks one at a time, and because the provider
        // is unscoped every injection gets a new executor.
        return ScheduledThreadPoolExecutor(1)
    }

    @Singleton
    @Provides
    open fun provideSessionController(): SessionController {
        // Returns the SessionController object itself, so every caller shares one instance
        // whatever the scope.
        return SessionController
    }

    @Provides
    fun provideUserIdErrorFactory(): UserIdErrorFactory {
        return UserIdErrorFactory()
    }

    @Provides
    fun provideOptionalBusinessError():  Array<OptionalBusinessError>? {
        return optionalBusinessError
    }

    @Provides
    fun provideSuccessHandler(): SuccessHandler {
        // Gets the same array as provideOptionalBusinessError, which may be null.
        return SuccessHandler(optionalBusinessError)
    }

    @Provides
    fun provideFailureHandler(): FailureHandler {
        return FailureHandler(optionalBusinessError)
    }
}
