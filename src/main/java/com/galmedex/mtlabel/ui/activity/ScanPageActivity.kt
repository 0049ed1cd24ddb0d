/*
 * A barcode scanning screen that sends each code read from the camera or a gallery image to a
 * handler chosen by the selected mode toggle. Template QR codes fetch a shared template and open
 * its detail page, product barcodes look up goods, and other text opens a browser or a plain
 * result page. Camera and gallery decoding both feed mBarcodeCallback, which pauses the scanner
 * before it dispatches, so one code is not handled twice. Downstream screens report success by
 * setting RESULT_OK with a "filePath" extra and finishing, and start() hands that extra to the
 * caller's listener.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ScanOptions
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.TemplateRightGetApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.manager.TemplateManager
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.ui.model.TemplateModel
import com.galmedex.mtlabel.widget.ToggleView
import decode.ImageDecodeThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScanPageActivity: AppActivity() {

    private val urlRegex = Regex("(^http|^https)://(www.)?(labelsite.example)(/\\S+)")

    companion object {
        @AppLog
        fun start(activity: BaseActivity, listener: LabelEditActivity.OnTemplateChangedListener?) {
            activity.startActivityForResult( Intent(activity, ScanPageActivity::class.java),
                object : BaseActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        // The listener is called only for RESULT_OK with a data intent; the
                        // forwarded path can still be null if the extra was never put.
                        if (listener != null && data != null && resultCode == Activity.RESULT_OK) {
                            listener.onTemplateChanged(data.getStringExtra("filePath"))
                        }
                    }
                })
        }
    }

    /**
     * Views are looked up lazily on first access, so they must not be read before the layout is
     * set; each may be null if the id is absent.
     */
    private val closeView: ImageView? by lazy { findViewById(R.id.iv_close) }
    private val mScan: DecoratedBarcodeView? by lazy { findViewById(R.id.zxing_barcode_scanner) }
    private val promptView: TextView? by lazy { findViewById(R.id.tv_font_name) }
    private val mLightIv: ImageView? by lazy { findViewById(R.id.iv_camera_scan_light) }
    private val mGalleryIv: ImageView? by lazy { findViewById(R.id.iv_gallery) }
    private val mTvScanAuto: ToggleView? by lazy { findViewById(R.id.tv_scan_auto) }
    private val mTvScanLabel: ToggleView? by lazy { findViewById(R.id.tv_scan_label) }
    private val mTvScanGoods: ToggleView? by lazy { findViewById(R.id.tv_scan_goods) }
    /**
     * Holds the current scan mode and is compared by reference in mBarcodeCallback; initView sets
     * it to the auto toggle.
     */
    private var mSelected: ToggleView? = null
    override fun getLayoutId(): Int {
        // 全屏无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature must run before content is set, so the window is configured here,
        // ahead of returning the layout id.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        return R.layout.scan_page_activity
    }
    override fun initView() {
        mSelected = mTvScanAuto
        // ScanOptions is used only to build an intent for initializeFromIntent; the prompt is left
        // empty.
        val options = ScanOptions()
        options.setCameraId(0)
        options.setBeepEnabled(true)
        options.setPrompt("")
        options.setBarcodeImageEnabled(true)
        mScan?.initializeFromIntent(options.createScanIntent(this))
        // Continuous decoding keeps delivering results, which is why each handled branch of the
        // callback pauses the scanner first.
        mScan?.decodeContinuous(mBarcodeCallback)
        setOnClickListener(closeView, mGalleryIv, mLightIv, mTvScanAuto, mTvScanLabel, mTvScanGoods)
    }

    override fun initData() {
    }

    @Throttle
    override fun onClick(view: View) {
        when (view) {
            closeView -> {
                onBackPressed()
            }
            // Mode switches only change the selection and the prompt text; the new mode applies to
            // the next result the callback receives.
            mTvScanAuto -> {
                selectToggle(mTvScanAuto)
                promptView?.text = getString(R.string.scan_page_prompt_auto)
            }
            mTvScanLabel -> {
                selectToggle(mTvScanLabel)
                promptView?.text = getString(R.string.scan_page_prompt_template)
            }
            mTvScanGoods -> {
                selectToggle(mTvScanGoods)
                promptView?.text = getString(R.string.scan_page_prompt_goods)
            }
            mLightIv -> {
                // flashlightOn is kept here because the torch state is tracked only by this flag,
                // which starts false.
                if (flashlightOn) {
                    mScan?.setTorchOff()
                    flashlightOn = false
                } else {
                    mScan?.setTorchOn()
                    flashlightOn = true
                }
            }
            mGalleryIv -> {
                ImageSelectActivity.start(this, object : ImageSelectActivity.ImageSelectListener {
                    override fun onSelected(data: List<String>) {
                        // Only the first selected image is decoded.
                        if (data.isNotEmpty()) {
                            showDialog()
                            ImageDecodeThread(data[0], object : ImageDecodeThread.OnImageDecodeListener {
                                override fun onImageDecodeFinish() {
                                    hideDialog()
                                }

                                override fun onImageDecodeSuccess(result: Result) {
                                    // 图片解析结果交给扫码回调处理
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        // The result is posted to the main dispatcher, so routing
                                        // and the screens it starts run on the main thread. There
                                        // is no camera frame, hence the null second argument.
                                        mBarcodeCallback.barcodeResult(BarcodeResult(result, null))
                                    }
                                }

                                override fun onImageDecodeFail() {
                                    toast(R.string.scan_page_image_parse_fail)
                                }
                            }).start()
                        }
                    }
                })
            }
        }
    }

    private var flashlightOn = false

    /**
     * 识别结果回调
     */
    private val mBarcodeCallback = BarcodeCallback { result ->
        if (result == null) return@BarcodeCallback
        // In template mode, codes that are not QR codes are ignored and the scanner keeps running.
        if (mSelected == mTvScanLabel) { // 模板优先
            if (result.barcodeFormat != BarcodeFormat.QR_CODE) return@BarcodeCallback
            mScan?.pause()
            handleTemplateCode(result.text)
        } else if (mSelected == mTvScanGoods) { // 商品优先
            // In goods mode, formats outside BarcodeManager.productFormats are ignored without
            // pausing.
            if (result.barcodeFormat !in BarcodeManager.productFormats) return@BarcodeCallback
            mScan?.pause()
            handleBarcodeText(result.text)
        } else { // 自动识别,商品优先
            // Auto mode pauses for any format, checks product formats before QR_CODE, and sends
            // anything else to openUrlOrResult.
            mScan?.pause()
            if (result.barcodeFormat in BarcodeManager.productFormats) { // 识别成商品条码
                handleBarcodeText(result.text)
                return@BarcodeCallback
            }
            // 识别到二维码
            if (result.barcodeFormat == BarcodeFormat.QR_CODE) {
                // 解析二维码识别结果
                handleTemplateCode(result.text)
            } else {
                openUrlOrResult(result.text)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mScan?.pause()
    }

    override fun onResume() {
        super.onResume()
        mScan?.resume()
    }

    override fun onRestart() {
        super.onRestart()
        // On returning from another screen, decoding switches to single-shot, so one more result
        // is delivered after onResume resumes the camera.
        mScan?.decodeSingle(mBarcodeCallback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key keeps the default activity behaviour; other keys go to the scanner view
        // first, or to the default handler when the view is null.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event)
        }
        return mScan?.onKeyDown(keyCode, event) ?: super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // The exit animation is applied right after finishing so it replaces the default
        // transition.
        finishAfterTransition()
        // 退出页面的动画
        overridePendingTransition(-1, R.anim.slide_out_down)
    }

    private fun selectToggle(toggle: ToggleView?) {
        // Choosing the current toggle does nothing; otherwise the previous toggle is unchecked
        // before the new one is checked.
        if (toggle == mSelected) return
        mSelected?.applyChecked(false)
        toggle?.applyChecked(true)
        mSelected = toggle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 进入页面的动画
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_page_stay)

        // The enter animation is set before super.onCreate.
        super.onCreate(savedInstanceState)
    }

    private fun openUrlOrResult(result: String) {
        // A matching URL opens the in-app browser and closes the scanner. Other text opens the
        // result page and leaves this activity paused beneath it.
        if (urlRegex.matches(result)) {
            BrowserActivity.start(this, result)

            finish()
        } else {
            ScanPageResultActivity.start(this, result)
        }
    }

    private fun handleGoodsCode(text: String) {
        // The lookup is asynchronous. When it returns no model, a GoodsModel is built from the
        // barcode text alone, and both branches finish with the chosen file path on success.
        TemplateManager.queryGoodsByBarcode(this, text) { model ->
            if (model == null) {
                ScanPageGoodsResultActivity.start(
                    this, GoodsModel(text),
                    object : LabelEditActivity.OnTemplateChangedListener {
                        override fun onTemplateSucceed(filePath: String?, isDeleted: Boolean) {
                            setResult(Activity.RESULT_OK, Intent().apply { putExtra("filePath", filePath) })
                            finish()
                        }
                    })
            } else {
                ScanPageGoodsResultActivity.start(
                    this, model,
                    object : LabelEditActivity.OnTemplateChangedListener {
                        override fun onTemplateSucceed(filePath: String?, isDeleted: Boolean) {
                            setResult(Activity.RESULT_OK, Intent().apply { putExtra("filePath", filePath) })
                            finish()
                        }
                    })
            }
        }
    }

    private fun handleBarcodeText(result: String) {
        // The whole text must be 13 digits starting with 69, 47 or 48. For example,
        // "6901234567890" (2 + 11 digits) goes to goods lookup, while "690123" goes to
        // openUrlOrResult.
        if (RegexUtils.isMatch("(^69|^47|^48)\\d{11}", result)) {
            handleGoodsCode(result)
        } else {
            openUrlOrResult(result)
        }
    }

    private fun handleTemplateCode(result: String) {
        // The payload after the prefix must be "path,id". For example, "mtlabel//:abc,42" gives s
        // = "abc,42", split = ["abc", "42"] and tempId = "42".
        if (result.startsWith("mtlabel//:")) {
            val s = result.replace("mtlabel//:", "")
            val split = s.split(",")
            // Any extra comma makes more than two parts, so the code is rejected as invalid.
            if (split.size == 2) {
                val templatePath = split[0]
                val tempId = split[1]
                // The scan is reported before the template request is sent.
                TemplateManager.reportTemplateScan(this, tempId)
                // 调用接口获取模板列表
                EasyHttp.get(this)
                    .api(TemplateRightGetApi().setTempIds(tempId))
                    .request(object :
                        OnHttpListener<HttpData<List<TemplateModel>>> {

                        override fun onSucceed(result: HttpData<List<TemplateModel>>) {
                            // Only the first returned template is opened, and the return skips the
                            // failure path below.
                            if (result.isSuccess()) {
                                val content = result.content
                                if (!content.isNullOrEmpty()) {
                                    val template = content[0]
                                    TemplateDetailActivity.start(
                                        this@ScanPageActivity, template,
                                        TemplateContentFragment.TemplateType.SHARE,
                                        getString(R.string.scan_page_none),
                                        object : LabelEditActivity.OnTemplateChangedListener {
                                            override fun onTemplateSucceed(filePath: String?, isDeleted: Boolean) {
                                                setResult(Activity.RESULT_OK, Intent().apply { putExtra("filePath", filePath) })
                                                finish()
                                            }
                                        }
                                    )
                                    return
                                }
                            }
                            // This point is reached when the response is not a success or has no
                            // templates; the screen closes one second after the toast.
                            toast(R.string.scan_page_get_template_fail)
                            postDelayed({ finish() }, 1000)
                        }

                        override fun onFail(t: Exception?) {
                            LogUtils.e("onHttpFail", t.toString())
                            toast(R.string.scan_page_get_template_fail)
                            // On a network failure, scanning resumes instead of finishing, undoing
                            // the pause made in the callback.
                            mScan?.resume()
                        }
                    })
            } else {
                toast(R.string.scan_page_template_qrcode_invalid)
                // A malformed template code closes the screen after a one-second delay.
                postDelayed({ finish() }, 1000)
            }
        } else {
            // QR text without the template prefix is handled as a URL or a plain result.
            openUrlOrResult(result)

        }
    }
}
