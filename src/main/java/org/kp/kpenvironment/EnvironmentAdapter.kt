package org.kp.kpenvironment

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import org.kp.kpenvironment.model.Environment

/*
 * This class is used to populate the selectable list for the
 * Environment dialog.
 */
class EnvironmentAdapter
/**
 * Constructor.
 *
 * @param context      Context
 * @param environments Environmental lists
 */
(context: Context, environments: List<Environment>) : ArrayAdapter<Environment>(context, 0, environments) {
	private val manager: EnvironmentManager = EnvironmentManager.getInstance(context)
	private var selectedButton: RadioButton? = null
	private var selectedTextView: TextView? = null

	/**
	 * {@inheritDoc}
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// Read on every bind, so each row reflects the selection held by the shared manager rather
		// than a copy kept in this adapter.
		val currentEnvironment = manager.currentEnvironment
		val environment = getItem(position)

		var listItemView = convertView

		if (listItemView == null) {
			listItemView = LayoutInflater.from(context).inflate(
				R.layout.environment_adapter,
				parent, false)
		}


		val nameView = listItemView!!.findViewById<TextView>(R.id.environment_name)
		val radioButton = listItemView.findViewById<RadioButton>(R.id.environment_button)

		nameView.text = environment?.displayName.toString()

		// Matching uses Environment.equals, which compares every field, so an equal instance from
		// another list still counts as current.
		if (currentEnvironment != null && currentEnvironment == environment) {
			radioButton.isChecked = true
			nameView.setTypeface(null, Typeface.BOLD)
			// Only one button and label are remembered across all rows, which lets a click clear
			// whichever row was bold before.
			selectedButton = radioButton
			selectedTextView = nameView
		}

		// The listener is set again on each bind, so a recycled view reports the position it is
		// showing now.
		radioButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				if (selectedButton != null && selectedTextView != null) {

					// Sets the previously selected radio button to false.
					selectedButton?.isChecked = false

					// Sets the previously selected text view style to default font.
					selectedTextView?.setTypeface(null, Typeface.NORMAL)

				}

				// Sets the selected radio button to true.
				radioButton.isChecked = true

				// Sets the selected text view style to bold.
				nameView.setTypeface(null, Typeface.BOLD)

				// Sets the current radio button.
				selectedButton = radioButton

				// Sets the current text view.
				selectedTextView = nameView

				// The item is read at click time, and the manager is updated only after the old
				// and new rows have been restyled.
				val environmentSelected = getItem(position)
				manager.updateEnvironmentSelected(environmentSelected)
			}
		})

		return listItemView
	}
}
