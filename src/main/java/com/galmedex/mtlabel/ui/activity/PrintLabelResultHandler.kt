/*
 * Handles a label-load result: success redraws the view and refreshes controls; any failure
 * reports the file path, hiding the dialog in both cases.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.ui.widget.LabelView

internal class PrintLabelResultHandler(private val view: LabelView, private val activity: PrintSettingsActivity, private val filePath: String): (LabelView.SaveResult) -> Unit{

    override fun invoke(result: LabelView.SaveResult) {
        if (result == LabelView.SaveResult.SUCCESS) {
            view.invalidate()
            activity.refreshPrintControls()
            activity.hideDialog()
        } else {
            activity.hideDialog()
            // Passes true only for an out-of-memory failure.
            activity.showAnalysisFailure(filePath, result == LabelView.SaveResult.FAIL_OOM)
        }
    }
}
