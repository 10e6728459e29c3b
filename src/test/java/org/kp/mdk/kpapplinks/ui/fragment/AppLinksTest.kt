/*
 * Shows app-link fragments inside a Robolectric activity and checks where their buttons send the
 * user. A card for an app that is not installed opens a market details page. A button for an app
 * with a launcher activity starts that activity. Started intents are read from the shadow
 * application's queue.
 */
package org.kp.mdk.kpapplinks.ui.fragment

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.repository.AvailableApps
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * commitNow attaches the fragment synchronously, so requireView works as soon as this returns.
     */
    private fun show(fragment: Fragment): Fragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment).commitNow()
        return fragment
    }

    @Test
    fun cardOfAMissingAppOpensItsStorePage() {
        val card = show(KPAppLinksCard.make(AvailableApps.KPWA)).requireView()
        assertEquals(AvailableApps.KPWA.value.appName, card.findViewById<TextView>(R.id.cardTitle).text)
        card.findViewById<Button>(R.id.cardButton).performClick()
        // No package for KPWA is registered with the shadow package manager, so the card takes the
        // store path.
        assertEquals("market://details?id=org.ghc.android", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun buttonOfAnInstalledAppLaunchesIt() {
        val launcher = ComponentName("com.calm.android", "com.calm.android.Main")
        // Registering a MAIN/LAUNCHER filter for this component lets the package manager resolve a
        // launch for the package, and the button's click then starts it.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val button = show(KPAppLinksButton.make(AvailableApps.CALM)).requireView()
        button.findViewById<TextView>(R.id.applicationButtonTextView).performClick()
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
    }
}
