/*
 * Checks the environment picker. The manager singleton starts on the environment named Local, and
 * its dialog fragment lists the environments by display name. Clicking a row makes that
 * environment current and posts exactly one UpdatedEnvironmentEvent on the default EventBus. The
 * test registers itself as a subscriber only around the click, so the count covers that click
 * alone.
 */
package org.kp.kpenvironment

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.kpenvironment.model.UpdatedEnvironmentEvent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnvironmentPickerTest {
    private val events = mutableListOf<UpdatedEnvironmentEvent>()

    /**
     * EventBus finds this method through the annotation, and it collects every event delivered
     * while the test is registered.
     */
    @Subscribe
    fun onEnvironment(event: UpdatedEnvironmentEvent) { events += event }

    @Test
    fun pickerListsTheEnvironmentsByNameAndPickingOneSelectsIt() {
        val manager = EnvironmentManager.getInstance(ApplicationProvider.getApplicationContext())
        assertEquals("Local", manager.currentEnvironment!!.displayName)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        manager.getEnvironmentDialog().show(activity.supportFragmentManager, "environments")
        // Idling the main looper lets the dialog fragment transaction complete, so the fragment
        // and its dialog exist.
        shadowOf(Looper.getMainLooper()).idle()
        val list = (activity.supportFragmentManager.findFragmentByTag("environments") as androidx.fragment.app.DialogFragment)
            .dialog as AlertDialog
        assertEquals("Local QA", list.listView.adapter.getItem(1).toString())

        EventBus.getDefault().register(this)
        // Position 1 and id 1 select the second row, the one listed as Local QA.
        list.listView.performItemClick(null, 1, 1)
        EventBus.getDefault().unregister(this)
        assertEquals("Local QA", manager.currentEnvironment!!.displayName)
        assertEquals(1, events.size)
    }
}
