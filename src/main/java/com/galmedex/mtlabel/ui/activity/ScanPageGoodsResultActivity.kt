/*
 * Shows the fields of a goods record passed in through the intent and lets the user get a label
 * template for it, either by picking one from the template list or by scanning a code. A scanned
 * result that starts with the prefix and has exactly two comma-separated parts is reported by
 * template id, and then its template is loaded: a cached copy is reused, otherwise the file is
 * downloaded, and then the label editor opens. Both the picking and the editing routes store
 * RESULT_OK with a "filePath" extra. LaunchResultCallback hands that path to the caller's
 * listener, and any other result code passes null.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.google.zxing.BarcodeFormat
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.manager.TemplateManager
import com.galmedex.mtlabel.ui.activity.LabelEditActivity.OnTemplateChangedListener
import com.galmedex.mtlabel.ui.model.GoodsModel
import java.io.File

class ScanPageGoodsResultActivity : AppActivity() {

    companion object {
        const val EXTRA_GOODS_MODEL = "goodsModel"


        //＝＝＝＝＝＝＝＝＝以下为该类 Activity 启动器 Start＝＝＝＝＝＝＝＝＝
        fun start(activity: BaseActivity, goodsModel: GoodsModel, callback: OnTemplateChangedListener?) {
            val intent = Intent(activity, ScanPageGoodsResultActivity::class.java)
            intent.putExtra(EXTRA_GOODS_MODEL, goodsModel)
            // Results come back through LaunchResultCallback instead of the caller's own
            // onActivityResult.
            activity.startActivityForResult(intent, LaunchResultCallback(callback))
        }

        private class LaunchResultCallback(private val callback: OnTemplateChangedListener?) : BaseActivity.ActivityResultListener {
            override fun onActivityResult(resultCode: Int, intent: Intent?) {
                // Without a listener the returned result is dropped.
                val callback = this.callback ?: return
                // Back presses and any other non-OK code are reported as a null path.
                if (resultCode != RESULT_OK) {
                    callback.onTemplateSucceed(null)
                } else {
                    callback.onTemplateSucceed(intent?.getStringExtra("filePath"))
                }
            }
        }
        //＝＝＝＝＝＝＝＝＝以上为该类 Activity 启动器 End＝＝＝＝＝＝＝＝＝

        private class SetResultCallback(private val activity: ScanPageGoodsResultActivity) : OnTemplateChangedListener {
            /**
             * This only stores the result and does not finish, so the screen stays open and the
             * stored result is delivered when it later closes.
             */
            override fun onTemplateSucceed(path: String?, isDeleted: Boolean) {
                val intent = Intent()
                intent.putExtra("filePath", path)
                activity.setResult(RESULT_OK, intent)
            }
        }

        private class ScanResultCallback(private val activity: ScanPageGoodsResultActivity) : ScanActivity.OnScanResultListener {
            override fun onResult(result: String, format: BarcodeFormat) {
                // For example, "mtlabel//:a/b.tpl,42" becomes "a/b.tpl,42", then ["a/b.tpl",
                // "42"], so the path is a/b.tpl and the id is 42. A path that contains a comma
                // gives more than two parts and ends in the toast.
                if (result.startsWith("mtlabel//:")) {
                    val text = result.replace("mtlabel//:", "")
                    val info = text.split(",")
                    if (info.size == 2) {
                        val path = info[0]
                        val templateId = info[1]
                        TemplateManager.reportTemplateScan(activity, templateId)
                        activity.loadTemplate(path)
                        return
                    }
                }
                // Reached for any result without the prefix or without exactly two parts.
                activity.toast(R.string.scan_result_scan_get_template_tips)
            }
        }

    }

    /**
     * These views are looked up on first use, after the layout is set, and each is nullable in
     * case the layout lacks the id.
     */
    private val tvBarcode: TextView? by lazy { findViewById<TextView>(R.id.tv_scan_barcode) }
    private val tvGoodsName: TextView? by lazy { findViewById<TextView>(R.id.tv_scan_goods_name) }
    private val tvPrice: TextView? by lazy { findViewById<TextView>(R.id.tv_scan_price) }
    private val tvBrand: TextView? by lazy { findViewById<TextView>(R.id.tv_scan_brand) }
    private val tvSupplier: TextView? by lazy { findViewById<TextView>(R.id.tv_scan_supplier) }
    private val tvStandard: TextView? by lazy { findViewById<TextView>(R.id.tv_scan_standard) }


    /**
     * Stays null if the extra is missing, and is passed on as-is to the template list and the
     * editor.
     */
    private var selectedGoodsModel: GoodsModel? = null

    override fun getLayoutId(): Int = R.layout.scan_page_goods_result_activity

    override fun initView() {
    }

    override fun initData() {
        selectedGoodsModel = getSerializable(EXTRA_GOODS_MODEL)

        selectedGoodsModel?.let {
            tvBarcode?.text = it.barcode
            tvGoodsName?.text = it.goodsName
            tvPrice?.text = it.price
            tvBrand?.text = it.brand
            tvSupplier?.text = it.supplier
            tvStandard?.text = it.standard
        }


        // Both ids are handled by onClick below.
        setOnClickListener(R.id.tv_select_template, R.id.tv_scan_get_template)
    }

    override fun onBackPressed() {
        //先结束这个 Activity
        super.finishAfterTransition()
        //再把界面从底部滑出去
        overridePendingTransition(-1, R.anim.slide_out_down)
        super.onBackPressed()
    }

    @Throttle
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_select_template -> TemplateActivity.start(this, selectedGoodsModel, SetResultCallback(this))
            R.id.tv_scan_get_template -> ScanActivity.start(this, ScanResultCallback(this), R.string.scan_page_get_template_of_scan_title, R.string.scan_page_get_template_of_scan_prompt)
        }
    }

    private fun loadTemplate(templateUrl: String) {                // 检查模板是否下载，没有下载则下载后再跳转到编辑界面
        // The cache file is named after the last component of the URL, so two URLs that end in the
        // same file name share one cached file.
        val tempFile = File(PathUtils.getExternalAppCachePath(), FileUtils.getFileName(templateUrl))
        val path = if (tempFile.exists()) {
            tempFile.absolutePath
        } else {
            // The download finishes later and opens the editor from its callback, and the return
            // keeps the editor from opening before the file exists.
            TemplateManager.downloadTemplate(this, templateUrl, tempFile) { openLabelEditor(it) }
            return
        }

        openLabelEditor(path)
    }

    // 打开编辑界面
    private fun openLabelEditor(templatePath: String) {
        LabelEditActivity.start(this, templatePath, selectedGoodsModel, object : OnTemplateChangedListener {
            override fun onTemplateChanged(templatePath: String?) {
                // The editor reports the template file it replaced, and that local copy is
                // deleted.
                templatePath?.let { FileUtils.delete(it) }
            }

            override fun onTemplateSucceed(path: String?, isDeleted: Boolean) {
                val intent = Intent()
                intent.putExtra("filePath", path)
                // Unlike SetResultCallback, this route finishes at once, so the path goes straight
                // back to the launcher.
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation is set before super.onCreate so it applies to this screen's opening.
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_page_stay)
        super.onCreate(savedInstanceState)
    }

}
