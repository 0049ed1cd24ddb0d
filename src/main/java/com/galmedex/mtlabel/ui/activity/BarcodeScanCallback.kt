/*
 * Turns a scan result into a goods lookup: matching text is queried through TemplateManager, the
 * goods are shown in a dialog, and confirming the dialog applies them to the label view; any other
 * text only raises a toast.
 */
package com.galmedex.mtlabel.ui.activity

import com.blankj.utilcode.util.RegexUtils
import com.google.zxing.BarcodeFormat
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.TemplateManager
import com.galmedex.mtlabel.ui.dialog.ScanResultDialog

internal class BarcodeScanCallback(
    private val activity: LabelEditActivity
) : ScanActivity.OnScanResultListener {

    override fun onResult(text: String, format: BarcodeFormat) {
        // The whole text must match: 69, 47 or 48 followed by eleven digits, e.g. 6901234567890
        // (13 digits).
        if (RegexUtils.isMatch("(^69|^47|^48)\\d{11}", text)) {
            TemplateManager.queryGoodsByBarcode(activity, text) { goodsModel ->
                if (goodsModel == null) return@queryGoodsByBarcode
                ScanResultDialog.Builder(activity)
                    .showGoodsResult(goodsModel)
                    .setResultCallback { _, _ ->
                        activity.labelView.applyGoodsModel(goodsModel, false)
                    }
                    .show()
            }
        } else {
            activity.toast(activity.getString(R.string.label_edit_goods_barcode_recognition_failed, text))
        }
    }
}
