/*
 * Wraps the editor's category dialog as a task run on demand.
 */
package com.galmedex.mtlabel.ui.activity

class CategoryDialogLauncher(
    private val activity: LabelEditActivity
) {

    fun run() {
        activity.showCategoryDialog()
    }
}
