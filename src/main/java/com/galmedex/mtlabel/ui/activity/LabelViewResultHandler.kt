/*
 * Reacts to the label view's load result: on success it restores the serialize position, redraws
 * the view and refreshes the bottom panel; on failure it shows a reason, then finishes the editor
 * 1.5 seconds later with result code -2 and the file path.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.widget.LabelView

internal class LabelViewResultHandler(
    private val activity: LabelEditActivity,
) : (LabelView.SaveResult) -> Unit {

    override fun invoke(it: LabelView.SaveResult) {
        if (it == LabelView.SaveResult.SUCCESS) {
            val pos = activity.labelView.serializePosition
            // Only a position other than 1 is reapplied, passing false.
            if (pos != 1) {
                activity.labelView.applySerializePosition(pos, false)
            }
            activity.labelView.invalidate()
            activity.updateBottomPanel(false)
            activity.hideDialog()
        } else {
            activity.hideDialog()
            // FAIL_ERR gives the analysis-failed text; every other failure is reported as a
            // template too large to parse.
            val failRes = if (it == LabelView.SaveResult.FAIL_ERR) {
                R.string.template_details_analysis_fail
            } else {
                R.string.template_details_template_too_large_parse_fail
            }
            activity.toast(failRes)
            activity.postDelayed({ closeWithFilePath(activity) }, 1500L)
        }
    }

    private fun closeWithFilePath(activity: LabelEditActivity) {
        val data = Intent()
            .putExtra("filePath", activity.labelView.filePath)
        activity.setResult(-2, data)
        activity.finish()
    }
}
