/*
 * Shows one label template's details (name, size, type, print direction, catalog, Excel page,
 * goods badge and thumbnail) and lets the user edit, print, share or delete it. The companion
 * start method passes the model, type and catalog in as extras; initView reads them back and fills
 * the views, and initData loads the thumbnail off the main thread. Edit and print both go through
 * checkTemplateFile, which finds the template file locally or downloads it before handing over its
 * path. Deletion either removes the file from disk or calls the server, depending on templateType.
 * Any result is returned to the caller as a "filePath"/"delete" intent.
 */
package com.galmedex.mtlabel.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.RegexUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.hjq.http.EasyHttp
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.DeleteUserTemplateApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.manager.TemplateManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.dialog.ShareDialog
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment.TemplateType
import com.galmedex.mtlabel.ui.model.TemplateModel
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import java.io.File
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.hjq.http.listener.OnHttpListener

/**
 * desc   : 模板详情
 */
class TemplateDetailActivity : AppActivity() {

    /**
     * Opening this screen goes through this companion so that the extras written here match the
     * keys initView reads back.
     */
    companion object {

        /**
         * 打开模板详情页面
         */
        @AppLog
        fun start(
            activity: BaseActivity,
            templateModel: TemplateModel,
            templateType: TemplateType,
            templateCatalog: String?,
            listener: LabelEditActivity.OnTemplateChangedListener?
        ) {
            // The keys "templateModel", "templateType" and "templateCatalog" must stay the same as
            // those read in initView; templateModel must be Parcelable and templateType
            // Serializable to fit the getters used there.
            val intent = Intent(activity, TemplateDetailActivity::class.java)
            intent.putExtra("templateModel", templateModel)
            intent.putExtra("templateType", templateType)
            intent.putExtra("templateCatalog", templateCatalog)
            // The listener receives the result this activity sets through setResult before it
            // calls finish.
            activity.startActivityForResult(intent, object : BaseActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // A null listener means the caller does not care about the outcome, so the
                    // result is dropped.
                    if (listener == null) return
                    if (resultCode == RESULT_OK) {
                        // With RESULT_OK the path and delete flag come from the intent built in
                        // deleteLocalFile, deleteUserTemplate's callback or startLabelEdit; a
                        // missing "delete" extra counts as false, which is the edit case.
                        listener.onTemplateSucceed(data?.getStringExtra("filePath"), data?.getBooleanExtra("delete", false) ?: false)
                    } else {
                        listener.onTemplateSucceed(null)
                    }
                }
            })
        }
    }

    /**
     * Views are looked up lazily on first access, so they must not be read before the layout from
     * getLayoutId has been set.
     */
    private val thumbnailView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_template_details_img) }
    private val labelNameView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_details_label_name) }
    private val excelPageView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_details_excel_page) }
    private val goodsIconView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_template_details_goods) }
    private val labelSizeView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_details_label_size) }
    private val labelTypeView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_details_label_type) }
    private val orientationView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_details_orientation) }
    private val catalogView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_detail_template_catalog) }
    private val deleteIconView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_template_delete) }
    private val deleteTextView: TextView? by lazy { findViewById<TextView>(R.id.tv_template_delete) }

    /**
     * The three fields below are filled from the intent in initView and stay null if an extra is
     * missing; most later steps return early when templateModel is null.
     */
    private var templateModel: TemplateModel? = null
    private var templateType: TemplateType? = null
    private var templateCatalog: String? = null

    override fun getLayoutId(): Int {
        return R.layout.template_details_activity
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // 获取显示模板
        templateModel = getParcelable("templateModel")
        // Every TemplateType branch below and in onConfirm depends on this value; if it is null,
        // the label type reads as unknown and the delete row stays clickable.
        templateType = getSerializable("templateType")
        templateCatalog = getString("templateCatalog")
        templateModel?.let { model ->
            labelNameView?.text = model.name
            // The size is shown in millimetres, for example width 40 and height 30 gives
            // "40mm*30mm".
            labelSizeView?.text = "${model.width}mm*${model.height}mm"
            // A search result counts as a cloud template when it has an imageUrl and as a local
            // one when it does not, the same test used for the delete button and in
            // checkTemplateFile.
            labelTypeView?.text = when (templateType) {
                // 系统模板
                TemplateType.SYSTEM -> getString(R.string.template_details_label_type_system)
                // 个人模板
                TemplateType.USER -> getString(R.string.template_details_label_type_user)
                // 本地模板
                TemplateType.LOCAL -> getString(R.string.template_details_label_type_local)
                // 分享模板
                TemplateType.SHARE -> getString(R.string.template_details_label_type_share)
                // 搜索模板
                TemplateType.SEARCH -> if (model.imageUrl != null) getString(R.string.template_details_label_type_cloud) else getString(R.string.template_details_label_type_local)
                // 未知
                else -> getString(R.string.template_details_label_type_unknown)
            }
            // 设置方向
            when (model.printDirection) {
                // printDirection is compared with 90, 180 and 270, and any other value, including
                // 0, falls back to "up".
                90 -> { // 右
                    orientationView?.text = getString(R.string.template_details_print_direction_right)
                    orientationView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.print_direction_right_selected_ic, 0)
                }
                180 -> { // 下
                    orientationView?.text = getString(R.string.template_details_print_direction_down)
                    orientationView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.print_direction_down_selected_ic, 0)
                }
                270 -> { // 左
                    orientationView?.text = getString(R.string.template_details_print_direction_left)
                    orientationView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.print_direction_left_selected_ic, 0)
                }
                else -> { // 上
                    orientationView?.text = getString(R.string.template_details_print_direction_up)
                    orientationView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.print_direction_up_selected_ic, 0)
                }
            }
            // 设置模板分类
            catalogView?.text = templateCatalog
            // 设置excel页面显示
            if (model.excelRows > 0) {
                excelPageView?.visibility = View.VISIBLE
                // The text is "position/rows", for example serializePosition 3 with excelRows 10
                // shows "3/10"; the view is shown only when there is at least one row.
                excelPageView?.text = "${model.serializePosition}/${model.excelRows}"
            } else {
                excelPageView?.visibility = View.GONE
            }
            // 设置商品标签图标
            goodsIconView?.visibility = if (model.isGoodsModel) View.VISIBLE else View.GONE
        }
        // 设置删除按钮
        when (templateType) {
            // 系统模板无删除权限
            TemplateType.SYSTEM -> {
                // The delete row is never given a click listener here, so system templates cannot
                // be deleted; disabling the icon and text only changes how they look.
                deleteIconView?.isEnabled = false
                deleteTextView?.isEnabled = false
            }
            TemplateType.SEARCH -> {
                // Only search results without an imageUrl, which are local files, can be deleted;
                // cloud search results are greyed out like system templates.
                if (templateModel?.imageUrl == null) setOnClickListener(R.id.ll_template_detail_delete)
                else {
                    deleteIconView?.isEnabled = false
                    deleteTextView?.isEnabled = false
                }
            }
            else -> setOnClickListener(R.id.ll_template_detail_delete)
        }
        // 设置按钮的点击事件
        setOnClickListener(R.id.ll_template_detail_edit, R.id.ll_template_detail_print, R.id.ll_template_details_top)
    }

    /**
     * Runs after initView, because it needs templateModel already read from the intent.
     */
    override fun initData() {
        // 获取显示模板
        val model = templateModel ?: return
        // The file checks and thumbnail extraction run on the IO dispatcher, and the ImageView is
        // touched only inside the Main context below.
        lifecycleScope.launch(Dispatchers.IO) {
            val view = thumbnailView ?: return@launch
            // 如果模板图片本地有 优先获取模板图片
            var thumbnailFilePath = model.imageUrl ?: model.thumbnailFilePath
            // The remote imageUrl wins over the local thumbnail path; a value that is neither a
            // URL nor an existing file is replaced by a thumbnail taken from the template file
            // itself.
            if (!RegexUtils.isURL(thumbnailFilePath) && !FileUtils.isFileExists(thumbnailFilePath)) {
                // 如果不存在在本地 则缓存下来保存到本地
                thumbnailFilePath = TemplateFileManager.extractThumbnailPath(model.filePath)
            }
            // 在主线程中设置 tag
            withContext(Dispatchers.Main) {
                // 加载模板预览图片
                view.setTag(thumbnailFilePath)
                // The memory cache is skipped so that a thumbnail file rewritten at the same path
                // is not served stale.
                Glide.with(context).load(thumbnailFilePath).skipMemoryCache(true).dontAnimate().into(view)
            }
        }
    }

    /**
     * Throttle guards against rapid repeated taps on the edit, print and delete rows.
     */
    @Throttle
    override fun onClick(view: View) = when (view.id) {
        // 删除点击
        R.id.ll_template_detail_delete -> deleteTemplate()
        // 编辑点击
        R.id.ll_template_detail_edit, R.id.ll_template_details_top -> checkTemplateFile { startLabelEdit(it) }
        // 打印按钮
        R.id.ll_template_detail_print -> printTemplate()
        else -> {}
    }

    /**
     * 分享
     */
    @Throttle
    override fun onRightClick(view: View) {
        // Sharing draws a QR code at error correction level H from the template's filePath and id
        // joined by a comma, and shows it in a ShareDialog under the template name.
        val templateModel = this.templateModel ?: return
        // 生成二维码
        val qrcodeBitmap = BarcodeManager.createBarcodeBitmap("mtlabel//:${templateModel.filePath},${templateModel.id}", BarcodeFormat.QR_CODE, ErrorCorrectionLevel.H)
        ShareDialog.Builder(this)
            .setFileName(templateModel.name)
            .setQrcodeBitmap(qrcodeBitmap)
            .show()
        // The share is reported right after the dialog is shown, whether or not the user actually
        // shares.
        TemplateManager.reportTemplateShare(this, templateModel.id.toString())
    }

    /**
     * 删除模板
     */
    private fun deleteTemplate() {
        // Nothing is deleted until the user confirms, and cancelling leaves the screen open.
        ConfirmDialog.ConfirmDialogBuilder(this).setTitle(R.string.common_hint).setMessage(R.string.common_delete_tips).setConfirm(getString(R.string.common_confirm))
            .setCancel(getString(R.string.common_cancel)).setListener(object : ConfirmDialog.ConfirmDialogListener {

                override fun onConfirm(dialog: BaseDialog?) {
                    val model = templateModel ?: return
                    // LOCAL and local SEARCH templates are removed from disk, and USER templates
                    // are deleted on the server; any other type does nothing even after
                    // confirming.
                    when (templateType) {
                        TemplateType.LOCAL -> {
                            deleteLocalFile(model.filePath)
                            // finish runs whether or not the file was deleted; the caller receives
                            // RESULT_OK only when deleteLocalFile managed to delete it.
                            finish()
                        }
                        // The screen closes only after the server reports success, and the same
                        // path and delete flag are returned as in deleteLocalFile.
                        TemplateType.USER -> deleteUserTemplate(model.id) {
                            val intent = Intent()
                            intent.putExtra("filePath", model.filePath)
                            intent.putExtra("delete", true)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                        TemplateType.SEARCH -> {
                            // A cloud search result never reaches this point from the UI, because
                            // its delete row has no click listener; the check repeats that rule.
                            if (model.imageUrl == null) {
                                deleteLocalFile(model.filePath)
                                finish()
                            }
                        }
                        else -> {}
                    }
                }
            }).show()
    }

    /**
     * 打开编辑界面
     */
    private fun startLabelEdit(filePath: String) {
        // When the editor succeeds this screen closes as well, passing the edited file path on to
        // its own caller.
        LabelEditActivity.start(this, filePath, object : LabelEditActivity.OnTemplateChangedListener {
            // Files inside the app cache, such as downloaded copies from checkTemplateFile, are
            // deleted; files elsewhere belong to the user and are kept.
            override fun onTemplateChanged(filePath: String?) {
                // 如果是读取的本地文件则不删除
                if (filePath != null && PathAndGeometryUtils.isInAppCacheDir(filePath)) FileUtils.delete(filePath)
            }

            // The delete flag is ignored and no "delete" extra is set, so the caller sees this as
            // an edit; when filePath is null no result is set and the caller gets the non-OK
            // branch in start.
            override fun onTemplateSucceed(filePath: String?, delete: Boolean) {
                filePath?.let {
                    val intent = Intent()
                    intent.putExtra("filePath", it)
                    setResult(RESULT_OK, intent)
                }
                finish()
            }
        })
    }

    /**
     * 打印模板
     */
    private fun printTemplate() {
        // Printing waits for checkTemplateFile, so a cloud template is downloaded before
        // PrintSettingsActivity opens.
        checkTemplateFile { path ->
            PrintSettingsActivity.start(this, path, object : PrintSettingsActivity.OnTemplateAnalysisFailListener {
                // When parsing the template fails, only a cached copy is removed, using the same
                // cache-directory check as startLabelEdit.
                override fun onTemplateAnalysisFail(filePath: String?) {
                    // 如果是读取的本地文件则不删除
                    if (filePath != null && PathAndGeometryUtils.isInAppCacheDir(filePath)) FileUtils.delete(filePath)
                }
            })
        }
    }

    /**
     * 删除本地文件
     */
    private fun deleteLocalFile(filePath: String) {
        val file = File(filePath)
        // A missing path or a directory returns with no toast and no result set.
        if (!file.exists() || !file.isFile) return
        // The toast text depends on the outcome of the delete, and the RESULT_OK intent is set
        // only when the delete succeeded.
        toast(if (file.delete()) {
            val intent = Intent()
            intent.putExtra("filePath", filePath)
            intent.putExtra("delete", true)
            setResult(RESULT_OK, intent)
            R.string.template_delete_success
        } else {
            R.string.common_delete_fail
        })
    }

    /**
     * 删除用户模板
     */
    private fun deleteUserTemplate(tempId: String?, callback: () -> Unit) {
        // templateCatalog is sent as the template type, so the catalog passed to start must be one
        // the server accepts.
        EasyHttp.post(this).api(DeleteUserTemplateApi().apply {
            setTempId(tempId)
            setTempType(templateCatalog)
        }).request(object : OnHttpListener<HttpData<String>> {
            override fun onSucceed(result: HttpData<String>) {
                // The loading dialog is hidden on any server reply, but callback runs only when
                // the reply says it succeeded, so a rejected delete keeps the screen open.
                hideDialog()
                if (result.isSuccess()) {
                    callback()
                }
            }

            // A network failure is only logged, and the user stays on this screen.
            override fun onFail(e: Exception?) {
                LogUtils.e("onHttpFail", e.toString())
            }
        })
    }

    /**
     * 读取模板文件
     */
    private fun checkTemplateFile(callback: ((String) -> Unit)?) {
        // Nothing is invoked when there is no model, so edit and print silently do nothing.
        val templateModel = this.templateModel ?: return
        // 判断模板是否需要下载
        val templateFile = if (templateModel.imageUrl != null) {
            // Cloud templates are kept in the external app cache under the file name of filePath,
            // for example filePath ".../x.lbl" maps to "<cache>/x.lbl"; this is the kind of file
            // the cache-directory checks later delete.
            File(PathUtils.getExternalAppCachePath(), FileUtils.getFileName(templateModel.filePath))
        } else {
            File(templateModel.filePath)
        }
        // An existing file is reused without checking whether it is up to date with the server
        // copy.
        if (templateFile.exists()) { // 模板文件存在 则不用下载
            callback?.invoke(templateFile.absolutePath)
        } else { // 模板文件不存在 则下载
            // downloadTemplate writes into templateFile, and the callback receives the same
            // absolute path that the existing-file branch would give.
            TemplateManager.downloadTemplate(this, templateModel.filePath, templateFile) { callback?.invoke(templateFile.absolutePath) }
        }
    }

}
