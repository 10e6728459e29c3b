/*
 * Builds an AlertDialog from a KpCustomDialogFactoryConfiguration. createDialog sets the title,
 * adds buttons by position, then fills the body by dialog type as a single-choice list, checkbox
 * list, message or custom view. The finished dialog is stored both in the shared dialog field and
 * back into the configuration, where list callbacks and dismissDialog read it.
 */
package org.kp.mdk.kpconsumerauth.ui.widget

import android.app.Dialog
import androidx.appcompat.app.AlertDialog

object KpCustomDialogFactory {

    /**
     * Buttons and body all go onto one builder, and each body helper returns builder.create(), so
     * buttons must be added first. For TitleBlockAndList, MultiLineList or a null type, the plain
     * Dialog made at the start is what is returned.
     */
    fun createDialog(config: KpCustomDialogFactoryConfiguration): Dialog? {
        dialog = Dialog(config.context)
        val builder = AlertDialog.Builder(config.context!!)
        builder.setTitle(config.title)
        dialog = createButtons(dialog!!, builder, config)
        if (config.dialogType != null) {
            when (config.dialogType!!) {
                KpCustomDialogFactoryConfiguration.DialogType.List -> dialog = createStringList(dialog!!, builder, config)
                KpCustomDialogFactoryConfiguration.DialogType.MultiSelect -> dialog = createStringList(dialog!!, builder, config)
                KpCustomDialogFactoryConfiguration.DialogType.TitleBlockAndList -> createTitleAndList(dialog!!)
                KpCustomDialogFactoryConfiguration.DialogType.MultiLineList -> {
                }
                KpCustomDialogFactoryConfiguration.DialogType.Message -> dialog = createDialogFromContent(dialog!!, builder, config)
                KpCustomDialogFactoryConfiguration.DialogType.View -> dialog = createDialogFromView(dialog!!, builder, config)
            }
        }
        // Stored here so the list selection callback and dismissDialog can reach the shown dialog.
        config.dialog = dialog
        return dialog
    }

    private fun createStringList(dialogLocal: Dialog, builder: AlertDialog.Builder, config: KpCustomDialogFactoryConfiguration): Dialog {
        if (config.dialogType == KpCustomDialogFactoryConfiguration.DialogType.List) {

            // Labels come from each item's string form. A tap casts the item at that index to
            // String, so content items must be Strings.
            builder.setItems(config.content!!.map { "$it" }.toTypedArray()) { dialog, which ->
                config.selectedItem = config.mContent?.get(which) as String
                if (config.finishWhenSelectionMade) {
                    // Reports the pick through the positive listener with 1 as the button value,
                    // then closes the dialog.
                    config.positiveListener?.onClick(config.dialog, 1)
                    config.dismissDialog()
                }
            }
        } else if (config.dialogType == KpCustomDialogFactoryConfiguration.DialogType.MultiSelect) {
            // No item starts checked. Each toggle writes into config.selected, which the content
            // setter sized to the item count.
            builder.setMultiChoiceItems(config.content!!.map { "$it" }.toTypedArray(), null) { _, which, isChecked -> if (config.selected != null) config.selected!![which] = isChecked }
        }
        return builder.create()
    }

    private fun createDialogFromContent(dialogLocal: Dialog, builder: AlertDialog.Builder, config: KpCustomDialogFactoryConfiguration): Dialog {
        builder.setMessage(config.textContent)
        val dialog = builder.create()
        return dialog
    }

    private fun createDialogFromView(dialogLocal: Dialog, builder: AlertDialog.Builder, config: KpCustomDialogFactoryConfiguration): Dialog {
        builder.setView(config.contentView)
        builder.setTitle(config.title)

        val dialog = builder.create()
        return dialog
    }

    private fun createButtons(dialog: Dialog, builder: AlertDialog.Builder, config: KpCustomDialogFactoryConfiguration): Dialog {
        // Buttons are placed by index: the first is negative, the last is positive and any between
        // are neutral. For example, titles [Cancel, OK] with numberOfButtons 2 make Cancel
        // negative and OK positive, while 1 makes only a negative button. If numberOfButtons
        // exceeds the title count, no buttons are added.
        if (config.numberOfButtons <= config.buttonTitles.size) {
            for (i in 0 until config.numberOfButtons) {
                if (i == 0) {
                    createNegativeButton(builder, config, config.buttonTitles[i])
                } else if (i == config.numberOfButtons - 1) {
                    createPositiveButton(builder, config, config.buttonTitles[i])
                } else {
                    // An AlertDialog has one neutral slot, so with four or more buttons each later
                    // middle title replaces the earlier one.
                    createNeutralButton(builder, config.buttonTitles[i])
                }
            }


        }

        return dialog
    }

    private fun createTitleAndList(dialog: Dialog): Dialog {
        return dialog
    }

    private fun createNeutralButton(builder: AlertDialog.Builder, s: String) {
        builder.setNeutralButton(s) { _, _ ->

        }
    }

    private fun createNegativeButton(builder: AlertDialog.Builder, config: KpCustomDialogFactoryConfiguration, s: String) {
        if (config.negativeListener == null) {
            // Without a listener the button still shows, and a tap only dismisses the dialog.
            builder.setNegativeButton(s) { _, _ ->

            }
        } else {
            builder.setNegativeButton(s, config.negativeListener)
        }
    }

    private fun createPositiveButton(builder: AlertDialog.Builder, config: KpCustomDialogFactoryConfiguration, s: String) {
        if (config.positiveListener == null) {
            builder.setPositiveButton(s) { _, _ ->

            }
        } else {
            builder.setPositiveButton(s, config.positiveListener)
        }
    }

    /**
     * Shared by all callers; every createDialog call overwrites it with the latest dialog.
     */
    @JvmField
    var dialog: Dialog? = null
}
