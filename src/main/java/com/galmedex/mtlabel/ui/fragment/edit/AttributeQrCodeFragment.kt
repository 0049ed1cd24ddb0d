/*
 * Adds a 2D code format picker to the shared attribute form of a QR code element. updateUi shows
 * the item's current format name. Tapping that text opens a list of format names, and the choice
 * changes the item's type.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.ui.dialog.ListDialog
import app.label.QrCodeElement

class AttributeQrCodeFragment : AttributeBaseFragment<QrCodeElement>() {

    private var qrcodeTypeView: TextView? = null

    override fun shouldShowGoodsArea(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_qr_code_fragment
    }

    override fun updateUi() {
        super.updateUi()

        item?.let {
            qrcodeTypeView?.text = it.qrcodeType.name
        }
    }

    override fun initViews() {
        super.initViews()
        qrcodeTypeView = findViewById(R.id.tv_attribute_qrcode_code_mode)
        qrcodeTypeView?.setOnClickListener { showQrCodeTypeDialog(it) }
    }

    private fun showQrCodeTypeDialog(view: View) {
        // The current format is preselected by the index of its name in the list. That index is -1
        // when item is null or its name is not listed.
        ListDialog.ListDialogBuilder(
            getAttachActivity()!!,
            BarcodeManager.twoDimensionalFormatNames
        )
            .setTitle(R.string.label_edit_attribute_qrcode_type)
            .setSelection(BarcodeManager.twoDimensionalFormatNames.indexOf(item?.qrcodeType?.name))
            .setListener { name, _ ->
            name?.let {
                // The picked name becomes a BarcodeFormat by enum name. The label is then reread
                // from the item, so it shows the type the item actually holds.
                item?.changeType(BarcodeFormat.valueOf(it))
                qrcodeTypeView?.text = item?.qrcodeType?.name
            }
        }.show()
    }
}
