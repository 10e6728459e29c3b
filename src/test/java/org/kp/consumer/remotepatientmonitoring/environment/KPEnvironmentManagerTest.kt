package org.kp.consumer.remotepatientmonitoring.environment

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.network.CookiesInterceptor
import org.kp.consumer.remotepatientmonitoring.network.HeadersInterceptor
import org.kp.consumer.remotepatientmonitoring.network.RPMRetrofitClient
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rpmserver.RpmServer

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class KPEnvironmentManagerTest {
    private lateinit var server: RpmServer

    @Before
    fun start() {
        RPMApplication.appContext = ApplicationProvider.getApplicationContext()
        server = RpmServer().start()
    }

    @After
    fun stop() {
        KPEnvironmentManager.updateEnvironmentSelected(KPEnvironmentManager.environments[0])
        server.stop()
    }

    @Test
    fun readsTheSettingsSwitchesAndSendsTheCurrentEnvironmentsHeaders() {
        assertEquals(listOf("Local", "Local QA"), KPEnvironmentManager.environments.map { it.displayName })
        assertEquals("Local", KPEnvironmentManager.currentEnvironment?.displayName)

        KPEnvironmentManager.updateEnvironmentSelected(KPEnvironmentManager.environments[1])
        val prefs = PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
        assertEquals("Local QA", PreferenceHelper.get<String>(prefs, "ENVIRONMENT_DISPLAY_NAME"))

        SessionUtility.storeGUID("guid-1")
        SessionUtility.storeToken("token-1")
        var headers: okhttp3.Headers? = null
        val client = OkHttpClient.Builder().addInterceptor(HeadersInterceptor()).addInterceptor(CookiesInterceptor())
            .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()).also { headers = chain.request().headers } }).build()
        client.newCall(Request.Builder().url(KPEnvironmentManager.currentEnvironment!!.programUrl!!).build()).execute().close()
        assertEquals("qa", headers!!["x-envlbl"])
        assertEquals("ObSSOCookie=token-1; soguid = guid-1", headers!!["Cookie"])
        assertEquals("http://127.0.0.1:18080/", RPMRetrofitClient.environmentManager.currentEnvironment!!.graphUrl)
    }
}
