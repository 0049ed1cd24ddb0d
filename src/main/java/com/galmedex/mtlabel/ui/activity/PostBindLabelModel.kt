/*
 * Loads a label model into the activity's label view from a queued task. On success it redraws the
 * label and refreshes the print controls; otherwise it reports an analysis failure for the given
 * path.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.ui.model.LabelModel
import com.galmedex.mtlabel.ui.widget.LabelView

internal fun PrintSettingsActivity.postBindLabelModel(labelModel: LabelModel, labelModelPath: String){
    labelView.run {
        // Posting queues the bind on the view's UI-thread queue, so it runs after the current
        // work, not inline.
        post {
            this@postBindLabelModel.bindLabelModel(labelModel, labelModelPath)
        }
    }
}

private fun PrintSettingsActivity.bindLabelModel(labelModel: LabelModel, labelModelPath: String){
    labelView.setCornerRadius(0f)
    labelView.setBackgroundVisible(true)
    labelView.setTouchEnabled(false)
    labelView.loadLabelModel(labelModel) {
        when (it) {
            LabelView.SaveResult.SUCCESS -> {
                labelView.invalidate()
                refreshPrintControls()
                hideDialog()
            }

            else -> {
                hideDialog()
                // The flag is true only for an out-of-memory failure; the dialog is already hidden
                // either way.
                showAnalysisFailure(labelModelPath, it == LabelView.SaveResult.FAIL_OOM)
            }
        }
    }
}
