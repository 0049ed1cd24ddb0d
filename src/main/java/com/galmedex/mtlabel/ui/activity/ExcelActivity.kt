/*
 * Lists the files that TemplateFileManager reports, imports a file handed over by a send or view
 * intent into its xls directory, and lets the user pick a path, open PDFs or delete files.
 * initData reads the forResult flag before handling the launch intent and loading the list, so
 * that flag decides which branch item taps take. refreshData lists the files on the IO dispatcher,
 * then switches to Main to set the empty view, right title and adapter data. The delete view's
 * visibility serves as the edit-mode state, and the checked flags on the adapter's models decide
 * what a batch delete removes.
 */
package com.galmedex.mtlabel.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.aitsuki.swipe.SwipeMenuRecyclerView
import com.blankj.utilcode.util.FileUtils
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.adapter.ExcelAdapter
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.model.ExcelModel
import com.galmedex.mtlabel.ui.utils.ExcelFileUtils
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ExcelActivity : AppActivity() {
    /**
     * True only when launched through start; taps then return a path instead of selecting or
     * opening, and no edit title is offered.
     */
    private var forResult = false
    private val recyclerView: SwipeMenuRecyclerView? by lazy { findViewById(R.id.rv_excel) }
    private val noDataView: ScrollView? by lazy { findViewById(R.id.sl_no_data) }
    private val deleteView: TextView? by lazy { findViewById(R.id.tv_delete_excel) }
    private val adapter = ExcelAdapter(this)

    override fun getLayoutId() = R.layout.excel_manage_activity

    override fun initData() {
        // Must be set before refreshData runs, because refreshData picks the right title from it.
        forResult = getBoolean(EXTRA_FOR_RESULT, false)
        // The launch intent is passed through onNewIntent by hand, since Android calls onNewIntent
        // only for intents that reach an instance that already exists.
        onNewIntent(intent)
        refreshData()
    }

    override fun initView() {
        //设置子控件点击监听
        adapter.setOnItemChildClickListener(R.id.rl_excel_manage
        ) { _: RecyclerView?, _: View?, position: Int ->
            if (forResult) {
                val data = Intent()
                data.putExtra("filePath", adapter.getItem(position).filePath)
                setResult(RESULT_OK, data)
                finish()
            } else {
                // In selection mode a tap only flips the row's checked flag and redraws that row.
                if (adapter.isSelectionMode) {
                    val model = adapter.getItem(position)
                    model.isChecked = !model.isChecked
                    adapter.refreshChecked(position)

                    // 有选中项时才允许删除
                    deleteView?.isEnabled = adapter.getData().any { it.isChecked }
                } else {
                    val model = adapter.getItem(position)
                    // Outside selection mode only PDF rows react to a tap; other rows do nothing.
                    if (model.isPDF) {
                        PrintPDFActivity.start(
                            this@ExcelActivity,
                            model.filePath
                        )
                    }
                }
            }
        }


        // A per-row delete removes the file at once with no confirmation. The toast reports the
        // FileUtils.delete result, and the list is reloaded either way.
        adapter.setOnItemChildClickListener(
            R.id.tv_delete_excel
        ) { _: RecyclerView?, _: View?, position: Int ->
            val messageRes: Int
            messageRes =
                if (FileUtils.delete(adapter.getItem(position).filePath)) {
                    R.string.common_delete_success
                } else {
                    R.string.common_delete_fail
                }
            toast(messageRes)
            refreshData()
        }
        recyclerView?.adapter = adapter
        setOnClickListener(deleteView)
    }

    override fun onClick(view: View) {
        if (view == deleteView) {
            // The checked models are captured now, and the confirm dialog's listener keeps this
            // list until the user confirms.
            val models = ArrayList<ExcelModel>()
            for (i in adapter.getData().indices) {
                val model = adapter.getData()[i]
                if (model.isChecked) {
                    models.add(model)
                }
            }
            ConfirmDialog.ConfirmDialogBuilder(this).setTitle(R.string.common_hint)
                .setMessage(R.string.common_delete_tips).setListener(
                    DeleteConfirmListener(
                        models, this
                    )
                ).show()
        }
    }

    override fun onRightClick(view: View) {
        // GONE means not editing, so a tap enters edit mode, and VISIBLE leaves it. Any other
        // visibility is ignored.
        if (deleteView?.visibility == View.GONE) {
            setEditing(true)
        } else if (deleteView?.visibility == View.VISIBLE) {
            setEditing(false)
        }
    }

    /**
     * 设置编辑状态
     */
    private fun setEditing(editing: Boolean) {
        if (editing) {
            setRightTitle(R.string.excel_manage_right_cancel)
            deleteView?.visibility = View.VISIBLE
            adapter.setSelectionMode(true)
        } else {
            setRightTitle(R.string.excel_manage_right_edit)
            deleteView?.visibility = View.GONE
            adapter.setSelectionMode(false)
            // Delete is disabled on the way out, so the next edit session starts disabled until a
            // row is checked.
            deleteView?.isEnabled = false
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        //指定跳转EXCEL文件
        if (Intent.ACTION_SEND == intent.action || Intent.ACTION_VIEW == intent.action) {
            // Send intents carry the file in EXTRA_STREAM, while view intents carry it in data.
            val uri: Uri?
            uri = if (Intent.ACTION_SEND == intent.action) {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            } else {
                intent.data
            }
            if (uri == null) {
                toast(R.string.excel_manage_get_excel_fail)
                return
            }
            //文件名，用户可能修改
            val displayName = queryDisplayName(uri)
            // When the provider gives no display name, the name comes from the path that
            // ExcelFileUtils resolves.
            val orignFileName = displayName ?: ExcelFileUtils.getFilePathFromUri(this, uri)
            if (TextUtils.isEmpty(orignFileName)) {
                toast(R.string.excel_manage_get_file_name_fail)
                return
            }
            // Only the name of this file is used for the destination. The bytes are read through
            // the URI, so a display name needs no file on disk.
            val orignFile = File(orignFileName)
            // Only a name from the path fallback is checked on disk. If that path does not exist,
            // the import stops.
            if (displayName == null && !orignFile.exists()) {
                toast(R.string.excel_manage_get_file_name_fail)
                return
            }

            //导入到本地目录
            val dest = File(TemplateFileManager.getXlsDir(), orignFile.name)
            // The copy runs on the calling thread and finishes before the list reload is launched.
            copyExcelFile(contentResolver, uri, dest)
            refreshData()
        }
    }

    /**
     * getColumnIndex returns -1 when DISPLAY_NAME is absent, and the name is then null.
     */
    @SuppressLint("Range")
    private fun queryDisplayName(uri: Uri): String? {
        return contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME) >= 0) {
                // Only the first row of the query result is read.
                cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME))
            } else null
        }
    }

    /**
     * 重新加载列表数据
     */
    private fun refreshData() {
        lifecycleScope.launch(Dispatchers.IO) {
            val localExcelList = TemplateFileManager.listExcelModels()
            withContext(Dispatchers.Main) {
                // A null or empty list shows the empty view and clears the right title, so edit
                // mode cannot be entered.
                if (localExcelList.isNullOrEmpty()) {
                    recyclerView?.visibility = View.GONE
                    noDataView?.visibility = View.VISIBLE
                    setRightTitle(null)
                } else {
                    recyclerView?.visibility = View.VISIBLE
                    noDataView?.visibility = View.GONE
                    // Pick mode gets no edit title, so selection mode is only reachable when
                    // browsing.
                    setRightTitle(if (!forResult) getString(R.string.excel_manage_right_edit) else null)
                    adapter.setData(localExcelList)
                }
            }
        }
    }

    private fun copyExcelFile(resolver: ContentResolver, uri: Uri, dest: File) {
        try {
            // The whole file is held in memory. A null descriptor writes nothing; an exception
            // is logged and shown as a toast, and refreshData still runs.
            resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val bytes = FileInputStream(pfd.fileDescriptor).use { inputStream ->
                    inputStream.readBytes()
                }
                dest.writeBytes(bytes)
            }
        } catch (e: Exception) {
            Timber.e(e)
            toast(R.string.excel_manage_get_excel_fail)
        }
    }

    /**
     * Holds the models chosen when the dialog opened. On confirm it deletes each file, then leaves
     * edit mode and reloads, and the reload drops rows whose files are gone.
     */
    internal class DeleteConfirmListener(
        private val models: List<ExcelModel>,
        private val activity: ExcelActivity,
    ) : ConfirmDialog.ConfirmDialogListener {

        override fun onConfirm(dialog: BaseDialog?) {
            for (model in models) {
                val file = File(model.filePath)
                // The result of delete is ignored. A file that fails to delete simply stays in the
                // list after the reload.
                file.delete()
            }
            activity.setEditing(false)
            activity.refreshData()
        }
    }

    companion object {
        private const val EXTRA_FOR_RESULT = "forResult"

        /**
         * Always sets forResult, and the outcome comes back through a StartResultListener that
         * BaseActivity's startActivityForResult receives.
         */
        @AppLog
        fun start(activity: BaseActivity, listener: OnExcelSelectListener?) {
            val intent = Intent(activity, ExcelActivity::class.java)
            intent.putExtra(EXTRA_FOR_RESULT, true)
            activity.startActivityForResult(
                intent, StartResultListener(
                    listener
                )
            )
        }
    }

    class StartResultListener(private val listener: OnExcelSelectListener?) :
        BaseActivity.ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            // Without a listener the result is dropped.
            if (listener == null) {
                return
            }
            // A cancel, another result code or missing data delivers nothing. The path passed on
            // can still be null if the extra is absent.
            if (data != null && resultCode == Activity.RESULT_OK) {
                listener.onExcelSelected(data.getStringExtra("filePath"))
            }
        }

    }

    /**
     * Receives the path of the file picked in forResult mode.
     */
    interface OnExcelSelectListener {
        fun onExcelSelected(filePath: String?)
    }
}
