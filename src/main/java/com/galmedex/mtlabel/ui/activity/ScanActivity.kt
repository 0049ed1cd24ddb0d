/*
 * Shows a full-screen camera page that scans one barcode and returns its text and format to the
 * activity that opened it. start passes a title and prompt as extras and registers a result
 * listener. The scanner view decodes a single camera frame into barcodeCallback, which writes the
 * text and format into the result intent and finishes the page. The gallery button decodes a
 * picked image on ImageDecodeThread and sends its result into the same callback, so both paths
 * return the same way.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.galmedex.mtlabel.app.AppActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ScanOptions
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import decode.ImageDecodeThread

class ScanActivity : AppActivity() {

    companion object {

        private const val TITLE_EXTRA = "title"
        private const val PROMPT_TEXT_EXTRA = "promptText"

        @AppLog
        fun start(
            activity: BaseActivity,
            listener: OnScanResultListener?,
            @StringRes title: Int = R.string.scan_title,
            @StringRes promptText: Int = R.string.scan_prompt
        ) {
            val intent = Intent(activity, ScanActivity::class.java)
            intent.putExtra(TITLE_EXTRA, activity.getString(title))
            intent.putExtra(PROMPT_TEXT_EXTRA, activity.getString(promptText))
            activity.startActivityForResult(intent, object : BaseActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // The listener runs only for RESULT_OK with non-null data. Leaving through
                    // close or back sets no OK result, so a cancelled scan produces no callback.
                    if (listener != null && data != null && resultCode == Activity.RESULT_OK) {
                        val text = data.getStringExtra("text")
                        val format: BarcodeFormat? =
                            data.getSerializableExtra("barcodeFormat") as? BarcodeFormat
                        if (text == null) return
                        if (format == null) return
                        listener.onResult(text, format)
                    }
                }
            })
        }
    }

    private val closeView: ImageView? by lazy {
        findViewById(R.id.iv_close)
    }

    private val titleView: TextView? by lazy {
        findViewById(R.id.tv_scan_title)
    }

    private val scannerView: DecoratedBarcodeView? by lazy {
        findViewById(R.id.zxing_barcode_scanner)
    }

    private val promptTextView: TextView? by lazy {
        findViewById(R.id.tv_prompt_text)
    }

    private val lightView: ImageView? by lazy {
        findViewById<ImageView>(R.id.iv_camera_scan_light)
    }

    private val galleryView: ImageView? by lazy {
        findViewById<ImageView>(R.id.iv_gallery)
    }


    private var torchOn = false

    // Returns the scanned text and format to the caller and closes the page
    private val barcodeCallback = BarcodeCallback { result: BarcodeResult? ->
        if (result == null) {
            // A null result is ignored and the page stays open.
            return@BarcodeCallback
        }
        val intent = Intent()
        intent.putExtra("text", result.text)
        // The keys "text" and "barcodeFormat" must match the ones read in start.
        intent.putExtra("barcodeFormat", result.barcodeFormat)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun getLayoutId(): Int {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        return R.layout.scan_activity
    }

    override fun initView() {
        // The keys are the extra names that start writes the resolved strings under.
        titleView?.text = getString(TITLE_EXTRA)
        promptTextView?.text = getString(PROMPT_TEXT_EXTRA)
    }

    override fun initData() {
        val config = ScanOptions()
        config.setCameraId(0)
        config.setBeepEnabled(true)
        config.setPrompt("")
        config.setBarcodeImageEnabled(true)
        // The ScanOptions intent is never launched. It only carries the camera, beep and image
        // settings into the embedded view.
        scannerView?.initializeFromIntent(config.createScanIntent(this))
        // decodeSingle delivers one result and then stops decoding. A second scan needs another
        // call, as onRestart makes.
        scannerView?.decodeSingle(barcodeCallback)
        setOnClickListener(closeView, galleryView, lightView)
    }


    override fun onBackPressed() {
        finishAfterTransition()
        // The exit slides down, mirroring the slide-up entry set in onCreate.
        overridePendingTransition(-1, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        if (view === closeView) {
            onBackPressed()
            return
        }

        if (view === lightView) {
            if (torchOn) {
                scannerView?.setTorchOff()
            } else {
                scannerView?.setTorchOn()
            }
            // torchOn records the last requested state. It starts false, so the first tap turns
            // the torch on.
            torchOn = !torchOn
            return
        }

        if (view === galleryView) {
            ImageSelectActivity.start(this, object : ImageSelectActivity.ImageSelectListener {
                override fun onSelected(data: List<String>) {
                    if (data.isNotEmpty()) {
                        showDialog()
                        // Only the first selected path is decoded. The loading dialog shown above
                        // is hidden in onImageDecodeFinish.
                        ImageDecodeThread(data[0], object : ImageDecodeThread.OnImageDecodeListener {
                            override fun onImageDecodeFinish() {
                                hideDialog()
                            }

                            override fun onImageDecodeSuccess(result: Result) {
                                // Wrapping the decoded Result lets the gallery path reuse
                                // barcodeCallback, so a picked image returns and finishes exactly
                                // like a camera scan.
                                barcodeCallback.barcodeResult(BarcodeResult(result, null))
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


    override fun onCreate(bundle: Bundle?) {
        // The entry animation is set before super.onCreate so it applies to this page's opening.
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_page_stay)
        super.onCreate(bundle)
    }


    override fun onPause() {
        super.onPause()
        // The camera is released while the page is not in the foreground and reopened in onResume.
        scannerView?.pause()
    }

    override fun onRestart() {
        super.onRestart()
        // On return from a stopped state, the callback is passed to the scanner view again, as in
        // initData.
        scannerView?.decodeSingle(barcodeCallback)
    }

    override fun onResume() {
        super.onResume()
        scannerView?.resume()
    }


    /**
     * The caller's callback receives the decoded text and format, both guaranteed non-null by the
     * checks in start.
     */
    interface OnScanResultListener {
        fun onResult(text: String, format: BarcodeFormat)
    }


}
