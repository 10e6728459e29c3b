/*
 * Robolectric runner that, before each test, switches on the install of the manifest's content
 * providers, clears Firebase's instances, sets a fallback uncaught-exception handler, and only
 * then runs the base setup. Its class-loader configuration keeps this runner class out of the
 * sandbox loader.
 */
package org.kp.consumer.remotepatientmonitoring

import com.google.firebase.FirebaseApp
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the app as a device does: the manifest's content providers (FirebaseInitProvider, androidx.startup's
 * InitializationProvider) are installed, by initOrder, before Application.onCreate. Robolectric 4.18.1 can do
 * this (AndroidTestEnvironment.setInstallContentProviders) but leaves it off. Firebase keeps its default app
 * in a static that outlives the test: it is dropped first, so that each test starts as a new process.
 */
class AppStartTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // bootstrappedClass returns FirebaseApp as the sandbox's loader sees it, so the cleared
        // static is the one app code in the sandbox uses; the receiver is null because the method
        // is static.
        sandbox.bootstrappedClass<Any>(FirebaseApp::class.java).getMethod("clearInstancesForTest").invoke(null)
        // As the platform's runtime does before any app code runs (Crashlytics hands each crash on to this one).
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("FATAL EXCEPTION: ${thread.name}"); e.printStackTrace() }
        }
        // Runs last, so the provider setting is in place when the base setup creates the
        // application.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    /** A sandbox of their own: the app's singletons that these tests set up stay out of the other test classes. */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass(AppStartTestRunner::class.java.name).build()
}
