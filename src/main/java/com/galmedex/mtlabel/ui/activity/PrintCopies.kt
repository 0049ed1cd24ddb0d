/*
 * Builds a print model from the label view, sends it with a copy count, records the job, and shows
 * a success or failure tip.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.dialog.TipsDialog

import label.model.PrintModel

internal fun PrintSettingsActivity.printCopies(number: Int){
    // Density level maps linearly: level 1 gives 128, level 3 gives 178.
    val density: Int = 128 + (25 * (printDensity - 1))
    // If no model can be built, nothing prints and the dialog stays open.
    val labelData: PrintModel = labelView.buildPrintModel(density) ?: return
    labelData.copies = number
    printerManager.print(labelData) {
        // The job is recorded whether or not printing succeeded.
        submitPrintRequest(number, labelData.labelHeight)
        runOnUi {
            hideDialog()
            TipsDialog.Builder(this)
                .setIcon(if (it) R.drawable.tips_finish_ic else R.drawable.tips_error_ic)
                .setMessage(if (it) R.string.print_settings_print_success else R.string.print_settings_print_fail)
                .setDuration(1500)
                .show()
        }
    }
}
