package org.kp.kpenvironment

import android.content.Context
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.kp.kpenvironment.model.Environment
import org.kp.kpenvironment.model.UpdatedEnvironmentEvent
import org.kp.kpenvironment.ui.EnvironmentDialog
import org.kp.kpnetworking.utils.JsonParser

/*
 * This class manages switching between different environments
 */
class EnvironmentManager
/**
 * Constructor.
 *
 * @param context Context
 */
private constructor(// Context
	private val context: Context) {

	// List of environments that are selectable
	@get:Synchronized
    var environments: List<Environment>? = null
		private set


	// Currently selected environment
	@get:Synchronized
    var currentEnvironment: Environment? = null
		private set

	/**
	 * Constructor.
	 */
	init {
		// Loads the list from the raw resource and sorts it ascending by displayOrder, which sorts
		// environments in place because both names hold the same list.
		synchronized(this) {
			val jsonString = FileUtils.convertJsonFileToString(
				this.context,
				R.raw.kpenvironmentsettings)
			val list = JsonParser.convertJsonStringToList(jsonString, Array<Environment>::class.java)
			environments = list
			if(list != null) {
				Collections.sort(list)
			}

			// Sets the default environment to the first environment in the list.
			currentEnvironment = environments?.get(0)
			for(environment in environments!!) {
				// There is no break, so when several entries are marked default, the last one in
				// sorted order wins.
				if(environment.isDefault) {
					currentEnvironment = environment
				}
			}
		}
	}

	@Synchronized
	fun getArrayAdapter(context: Context): EnvironmentAdapter {
		return EnvironmentAdapter(context, environments!!)
	}

	@Synchronized
	fun getEnvironmentDialog(): EnvironmentDialog {
		return EnvironmentDialog()
	}

	@Synchronized
	fun updateEnvironmentSelected(environment: Environment) {
		// The field is set before the event is posted, so subscribers that read currentEnvironment
		// see the new value.
		currentEnvironment = environment
		val event = UpdatedEnvironmentEvent(environment)
		EventBus.getDefault().post(event)
	}

	companion object {
		// Instance of this manager
		private var instance: EnvironmentManager? = null

		/**
		 * Retrieves the instance.
		 * @param context Context
		 * @return EnvironmentManager instance
		 */
		@Synchronized
		fun getInstance(context: Context): EnvironmentManager {
			if (null == instance) {
				// The first caller's context is kept for the lifetime of the process, and contexts
				// passed later are ignored.
				instance = EnvironmentManager(context)
			}
			return instance!!
		}
	}
}
