package com.galmedex.mtlabel.ui.activity

internal class SaveTemplateTask(
    private val activity: LabelEditActivity,
) : LabelEditActivity.SaveResultListener(false) {

    override fun onSaveSucceeded() {
        // The category step runs after base save handling, only on success.
        super.onSaveSucceeded()
        activity.onCategoryRequested()
    }
}
