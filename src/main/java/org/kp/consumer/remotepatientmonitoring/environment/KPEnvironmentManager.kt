/*
 * Loads a list of environments from a bundled JSON resource and tracks which one the app currently
 * uses. The first access to the object runs the init block, which parses the resource and picks
 * the current environment. Non-production builds restore the display name saved in preferences or
 * fall back to the default entry, while production builds take the entry flagged as production.
 * The factory methods turn the current environment into the ClientInfo and EnvironmentConfig
 * objects used by the auth library. Switching through updateEnvironmentSelected posts an event and
 * saves the choice for the next launch.
 */
package org.kp.consumer.remotepatientmonitoring.environment

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.util.Base64

import java.net.URL

import org.greenrobot.eventbus.EventBus
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper.get
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper.set
import org.kp.kpnetworking.utils.JsonParser
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig

object KPEnvironmentManager {
    /**
     * Only readInConfigFileToInit assigns this, and reading it before a successful parse throws
     * UninitializedPropertyAccessException.
     */
    lateinit var environments: List<KPEnvironment>
    var currentEnvironment: KPEnvironment? = null

    val environmentDialog = KPEnvironmentDialog()

    private val sharedPref: SharedPreferences by lazy {
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }

    // Runs after the properties above are initialized, since it reads the shared preferences.
    init {
        readInConfigFileToInit()
    }

    /**
     * If reading, decoding or parsing fails, the exception is only logged, so environments may
     * stay uninitialized and currentEnvironment stays null.
     */
    private fun readInConfigFileToInit() {
        try {
            val fileResource =
                if (RPMUtilFunctions.isNotProd()) R.raw.kpenvironmentsettings
                else R.raw.envsettings
            val envConfigFileInputStream =
                RPMApplication.appContext.resources.openRawResource(fileResource)
            val envConfigFileStringData =
                envConfigFileInputStream.bufferedReader().use { it.readText() }

            // The production settings file is stored Base64-encoded.
            val finalEnvConfig: String =
                if (RPMUtilFunctions.isNotProd()) envConfigFileStringData else Base64.decode(
                    envConfigFileStringData,
                    Base64.DEFAULT
                ).toString(
                    Charsets.UTF_8
                )

            environments = JsonParser.convertJsonStringToList(finalEnvConfig, Array<KPEnvironment>::class.java)

            environments.sorted().also {
                // Non-production builds use the saved choice, and production builds ignore it.
                currentEnvironment = if (RPMUtilFunctions.isNotProd()) {
                    val environmentDisplayName: String? =
                        sharedPref["ENVIRONMENT_DISPLAY_NAME", ""]

                    // An empty saved name means nothing has been chosen yet, so the default entry
                    // is used when its display name is non-empty, and otherwise the first entry.
                    if (environmentDisplayName.equals("")) {
                        val environmentByDefault: KPEnvironment? = getEnvironmentByDefault()
                        environmentByDefault?.let {
                            if (it.displayName.isNullOrEmpty().not())
                                it
                            else environments.first()
                        } ?: environments.first()
                    } else {
                        // Gives null when no entry has the saved name any more.
                        getEnvironmentByDisplayName(environmentDisplayName)
                    }

                } else {
                    getEnvironmentByProduction()
                }
            }
        } catch (e: Exception) {
            e.message?.let { KPLog.d("Exception", it) }
        }
    }

    fun createClientInfo(): ClientInfo {
        // Falls back to an empty API key when no environment or key is set.
        return currentEnvironment?.apiKey?.let { ClientInfo(getApplicationName(), getApplicationVersion(), it) }
            ?: ClientInfo(getApplicationName(), getApplicationVersion(), "")
    }

    fun createEnvironmentConfig(): EnvironmentConfig {
        // All three URLs must be non-blank, or the fixed fallback URLs below are used instead. A
        // non-blank but malformed string makes the URL constructor throw.
        return if (currentEnvironment != null && !currentEnvironment?.authUrl.isNullOrBlank() && !currentEnvironment?.webURL.isNullOrBlank() && !currentEnvironment?.spanishWebURL.isNullOrBlank()) {
            EnvironmentConfig(
                URL(currentEnvironment?.authUrl),
                URL(currentEnvironment?.webURL),
                URL(currentEnvironment?.spanishWebURL)
            )
        } else {
            EnvironmentConfig(
                URL("https://api.health-portal.example"),
                URL("https://health-portal.example"),
                URL("https://espanol.health-portal.example")
            )
        }
    }

    fun getApplicationName(): String {
        val applicationInfo: ApplicationInfo = RPMApplication.appContext.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label was given as literal text rather than as a string
        // resource.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else RPMApplication.appContext.getString(
            stringId
        )
    }

    fun getApplicationVersion(): String {
        return RPMApplication.appContext.packageManager.getPackageInfo(
            RPMApplication.appContext.packageName,
            0
        ).versionName
    }

    fun getCurrentKPEnvironment(): KPEnvironment? {
        return currentEnvironment
    }

    fun getEnvironmentByDefault(): KPEnvironment? {
        return environments.firstOrNull { it.isDefault }
    }

    fun getEnvironmentByDisplayName(displayName: String?): KPEnvironment? {
        return environments.firstOrNull { it.displayName == displayName }
    }

    fun getEnvironmentByProduction(): KPEnvironment? {
        return environments.firstOrNull { it.isProduction }
    }

    fun updateEnvironmentSelected(environment: KPEnvironment) {
        // This order keeps the in-memory value, the EventBus subscribers and the saved display
        // name in step, and the init block reads that saved name on the next launch.
        currentEnvironment = environment
        UpdatedKPEnvironmentEvent(environment).also {
            EventBus.getDefault().post(it)
        }
        sharedPref.set("ENVIRONMENT_DISPLAY_NAME", environment.displayName)

        KPLog.d("OkHttp", "environment changed to $currentEnvironment")
        KPLog.d("OkHttp", "environment label changed to ${currentEnvironment!!.kpOrgEnvironmentLbl}")
        KPLog.d("OkHttp", "user ${currentEnvironment!!.userUrl}")

    }
}
