/*
 * Holds one lazily built MainComponent for the process; only the context from the first
 * getComponent call is used, and later ones are ignored.
 */
package org.kp.mdk.kpconsumerauth.di

import android.content.Context

object DaggerWrapper {

    private lateinit var component: MainComponent

    private fun initComponent(context: Context) {
        component = DaggerMainComponent.builder().coreModule(CoreModule(context)).build()
    }

    fun getComponent(context: Context) : MainComponent {
        if (!::component.isInitialized) {
            initComponent(context)
        }
        return component
    }
}
