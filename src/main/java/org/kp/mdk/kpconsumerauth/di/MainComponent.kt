/*
 * Dagger component over CoreModule that exposes the repositories, controllers and shared
 * preferences; because it is @Singleton scoped, each @Singleton provider in CoreModule yields one
 * instance per built component.
 */
package org.kp.mdk.kpconsumerauth.di

import android.content.SharedPreferences
import dagger.Component
import javax.inject.Singleton
import org.kp.mdk.kpconsumerauth.controller.KeepAliveLifecycleController
import org.kp.mdk.kpconsumerauth.controller.PreferenceController
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.repository.AuthRepository
import org.kp.mdk.kpconsumerauth.repository.ForgotUserIdRepository

@Singleton
@Component(modules = [CoreModule::class])
interface MainComponent {
    val authRepository: AuthRepository

    val forgotUserIdRepository: ForgotUserIdRepository

    val preferenceController: PreferenceController

    val sessionController: SessionController

    /**
     * Resolved by CoreModule.provideSharedPreference, which gives the private kpconsumerauth file.
     */
    fun getSharedPreference() : SharedPreferences

    val keepAliveLifecycleController: KeepAliveLifecycleController
}
