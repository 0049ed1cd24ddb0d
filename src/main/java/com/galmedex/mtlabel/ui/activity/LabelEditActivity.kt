package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import com.blankj.utilcode.util.FileUtils
import com.google.zxing.BarcodeFormat
import com.galmedex.base.BaseActivity.ActivityResultListener
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.manager.TemplateManager2
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.dialog.InputDialog
import com.galmedex.mtlabel.ui.dialog.ScanResultDialog
import app.label.BarcodeElement
import app.label.LabelElement
import app.label.QrCodeElement
import app.label.TextElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LabelEditActivity {

    class PickFileWithCallbackListener(private val callback: OnTemplateChangedListener?) : ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            // Without a callback the result is dropped and nothing is reported.
            callback ?: return
            val filePath = data?.getStringExtra("filePath")
            // The -2 check must stay ahead of the RESULT_OK test, because -2 is not RESULT_OK and
            // would otherwise fall into the branch that reports null.
            if (resultCode == -2) {
                callback.onTemplateChanged(filePath)
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onTemplateSucceed(null)
            } else {
                callback.onTemplateSucceed(filePath)
            }
        }
    }

    object SelectedItemPredicate : (LabelElement) -> Boolean {
        override fun invoke(item: LabelElement): Boolean {
            return item.selected
        }
    }

    class ScanCodeListener(private val activity: LabelEditActivity) :
        ScanActivity.OnScanResultListener {
        override fun onResult(text: String, format: BarcodeFormat) {
            ScanResultDialog.Builder(activity)
                .showCodeResult(text, format)
                .setResultCallback { content, type ->
                    when (type) {
                        // Types 0 and 2 require non-null content and throw if it is null; type 1
                        // passes content through unchanged.
                        0 -> TextElement(
                            activity.labelView,
                            activity.context,
                            content!!
                        )

                        1 -> BarcodeElement(
                            activity.labelView,
                            activity.context,
                            content
                        )

                        2 -> QrCodeElement(
                            activity.labelView,
                            activity.context,
                            content!!
                        )

                        else -> return@setResultCallback
                    }.apply {
                        activity.labelView.addElement(this)
                    }
                }
                .show()
        }
    }

    private fun insertItemCoroutine(data: List<String>) {
        // Only the first path is used, and an empty list throws before loading dismisses.
        val path = data[0]
        loadImageOf(path)
        hideDialog()
    }

    private fun newLabelCoroutine(needSave: Boolean) {
        hideDialog()
        if (needSave) {
            // Confirm and cancel both reset the label, so the dialog only decides whether saving
            // happens first.
            onSaveDialogRequested(object : ConfirmDialog.ConfirmDialogListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    labelView.reset()
                }

                override fun onCancel(dialog: BaseDialog?) {
                    labelView.reset()
                }
            })
        } else labelView.reset()
    }

    private fun backPressedCoroutine(needSave: Boolean) {
        hideDialog()
        if (needSave) {
            onSaveDialogRequested(object : ConfirmDialog.ConfirmDialogListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    // Confirm waits 1100 ms before finishing, while cancel finishes at once.
                    postDelayed({ finish() }, 1100L)
                }

                override fun onCancel(dialog: BaseDialog?) {
                    finish()
                }
            })
        } else finish()
    }

    class PickFileResultListener(private val callback: OnTemplateChangedListener?) :
        ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            callback ?: return
            val filePath = data?.getStringExtra("filePath")
            // Any other result code, including -2, reports null here, unlike
            // PickFileWithCallbackListener.
            if (resultCode == Activity.RESULT_OK) {
                callback.onTemplateSucceed(filePath)
            } else {
                callback.onTemplateSucceed(null)
            }
        }
    }

    class PickFileResultListenerAlt(private val callback: OnTemplateChangedListener?) :
        ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            callback ?: return
            val filePath = data?.getStringExtra("filePath")
            // Any other result code, including -2, reports null here.
            if (resultCode == Activity.RESULT_OK) {
                callback.onTemplateSucceed(filePath)
            } else {
                callback.onTemplateSucceed(null)
            }
        }
    }

    class LabelContentEditCallback(private val activity: LabelEditActivity, private val path: String?) :
        InputDialog.InputListener {
        override fun onCancel(dialog: BaseDialog?) {
            super.onCancel(dialog)
        }

        override fun onConfirm(dialog: BaseDialog?, content: String) {
            activity.labelView.setLabelName(content)
            val parentPath = TemplateManager2.getTemplateSubDir(path)
            // The new name is set and the old path and name are cleared before saveToDirectory is
            // called.
            activity.labelView.setFilePath(null)
            activity.labelView.setFileName(null)
            activity.labelView.saveToDirectory(parentPath, activity.saveResultListener)
        }
    }

    class PickFileWithCallbackListenerAlt(private val callback: OnTemplateChangedListener?) : ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            callback ?: return
            val filePath = data?.getStringExtra("filePath")
            if (resultCode == -2) {
                callback.onTemplateChanged(filePath)
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onTemplateSucceed(null)
            } else {
                callback.onTemplateSucceed(filePath)
            }
        }
    }

    private suspend fun printCoroutine() {
        val filePath = labelView.exportToFile()
        // exportToFile runs on the caller's dispatcher, and only the dialog and screen work switch
        // to Main.
        withContext(Dispatchers.Main) {
            hideDialog()
            PrintSettingsActivity.startWithLabelModel(
                this@LabelEditActivity,
                filePath,
                object : PrintSettingsActivity.OnTemplateAnalysisFailListener {
                    override fun onTemplateAnalysisFail(message: String?) {
                        // A null failure message is ignored.
                        message?.let { FileUtils.delete(it) }
                    }
                })
        }
    }
}
