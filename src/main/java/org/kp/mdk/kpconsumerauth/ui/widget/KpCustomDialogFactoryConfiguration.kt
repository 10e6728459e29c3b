/*
 * Holds the inputs and results for KpCustomDialogFactory. Context, title, buttons, listeners and
 * body content go in before createDialog, and the built dialog and the user's single or multiple
 * selection come back here.
 */
package org.kp.mdk.kpconsumerauth.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ListAdapter

class KpCustomDialogFactoryConfiguration {

    var context: Context? = null
    var negativeListener: DialogInterface.OnClickListener? = null
    var positiveListener: DialogInterface.OnClickListener? = null
    var buttonTitles: ArrayList<String> = ArrayList()
    var numberOfButtons: Int = 0
    var contentView: View? = null
    var title: String? = null
    var textContent: String? = null
    var dialog: Dialog? = null

    /**
     * Does nothing until the factory has stored a dialog.
     */
    fun dismissDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    var content: ArrayList<*>?
        get() = mContent
        set(content) {
            mContent = content
            selected = BooleanArray(content!!.size)
        }

    var dialogType: DialogType? = null
    internal var mContent: ArrayList<*>? = ArrayList<Any?>()

    var loadedValue: Any? = null
    var loadedMultiValues: BooleanArray? = null

    var finishWhenSelectionMade: Boolean = false
    var arrayAdapter: ListAdapter? = null
    var selectedItem: Any? = null

    /**
     * Position of selectedItem in the content: -1 when it is not found, or null when there is no
     * content.
     */
    val selectedIndex: Int?
        get() = mContent?.indexOf(selectedItem)

    var selected: BooleanArray? = null
        internal set

    enum class DialogType {
        List, MultiSelect, TitleBlockAndList, MultiLineList, Message, View
    }
}
