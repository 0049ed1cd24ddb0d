/*
 * A save listener, built with false, that shows the category dialog after a successful save.
 */
package com.galmedex.mtlabel.ui.activity

internal class SaveTemplateTask(
    private val activity: LabelEditActivity,
) : LabelEditActivity.SaveResultListener(activity, false) {

    override fun onSaveSuccess() {
        super.onSaveSuccess()
        activity.showCategoryDialog()
    }
}
