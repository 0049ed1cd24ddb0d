/*
 * Builds a bottom-anchored dialog that shows a scan result either as generic code content or as
 * goods details. The dialog can't be cancelled through setCancelable. showCodeResult stores the
 * content and checks a radio button, which fires the checked-change listener registered in init,
 * and updateCodeView then renders the content as text, a CODE_128 image or a QR image.
 * showGoodsResult switches to the goods layout and fills its text fields from a GoodsModel without
 * touching the stored content. The ensure button dismisses the dialog and reports the stored
 * content plus an insert type code to the callback, while cancel only dismisses it.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.annotation.IdRes

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.galmedex.base.BaseDialog
import com.galmedex.base.action.AnimStyleConstants
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.ui.model.GoodsModel

/**
 * Holds no state of its own and only groups the Builder.
 */
class ScanResultDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // 标题
        private val titleView: TextView? by lazy { findViewById(R.id.tv_title) }
        private val cancelView: TextView? by lazy { findViewById(R.id.tv_cancel) }
        private val ensureView: TextView? by lazy { findViewById(R.id.tv_ensure) }

        private val commonResultLayout: LinearLayout? by lazy { findViewById(R.id.ll_common_result) } // 普通结果布局
        private val contentView: TextView? by lazy { findViewById(R.id.tv_content) } // 通用内容
        private val oneCodeImageView: ImageView? by lazy { findViewById(R.id.iv_content_one_code) }
        private val qrCodeImageView: ImageView? by lazy { findViewById(R.id.iv_content_qrcode) }
        /**
         * The checked button here drives both what the dialog displays and the insert type code
         * reported on confirm.
         */
        private val insertTypeGroup: RadioGroup? by lazy { findViewById(R.id.rg_insert_type) }

        private val goodsResultLayout: LinearLayout? by lazy { findViewById(R.id.ll_goods_result) } // 商品结果布局

        private val scanGoodsNameView: TextView? by lazy { findViewById<TextView?>(R.id.tv_scan_goods_name) }
        private val scanBarcodeView: TextView? by lazy { findViewById<TextView?>(R.id.tv_scan_barcode) }
        private val scanPriceView: TextView? by lazy { findViewById<TextView?>(R.id.tv_scan_price) }
        private val scanBrandView: TextView? by lazy { findViewById<TextView?>(R.id.tv_scan_brand) }
        private val scanSupplierView: TextView? by lazy { findViewById<TextView?>(R.id.tv_scan_supplier) }
        private val scanStandardView: TextView? by lazy { findViewById<TextView?>(R.id.tv_scan_standard) }


        /** 扫码结果回调（码内容与插入类型：0 文本，1 一维码，2 二维码；码内容为空时两者均为 null） */
        private var resultCallback: ((String?, Int?) -> Unit)? = null
        /**
         * Set only by showCodeResult and read by updateCodeView and onClick, so it stays null
         * until a code result has been shown.
         */
        private var content: String? = null

        init {
            // Must come before any lazy view is read, because findViewById resolves against this
            // layout and setOnClickListener below already reads cancelView and ensureView.
            setContentView(R.layout.scan_result_dialog)
            setAnimStyle(AnimStyleConstants.DEFAULT_STYLE)
            setGravity(Gravity.BOTTOM)
            setCancelable(false)
            // 设置点击事件
            setOnClickListener(cancelView, ensureView)
            // Registered here so that the check calls in showCodeResult, which fire this listener
            // when the checked id changes, render the matching view.
            insertTypeGroup?.setOnCheckedChangeListener { _, checkedId ->
                updateCodeView(checkedId)
            }
        }

        /** 按选中类型展示结果内容（一维码/二维码/文本） */
        private fun updateCodeView(@IdRes checkedId: Int) {
            // Each branch leaves exactly one of the three content views visible, and an id
            // matching no branch, such as -1 for a cleared group, changes nothing.
            when (checkedId) {
                R.id.rb_one_code -> {
                    // Redrawn from the current content on every switch to this button, so it
                    // reflects whatever showCodeResult stored last.
                    val barcodeBitmap = BarcodeManager.createBarcodeBitmap(
                        content,
                        BarcodeFormat.CODE_128,
                        ErrorCorrectionLevel.H
                    )
                    oneCodeImageView?.setImageBitmap(barcodeBitmap)
                    contentView?.setVisibility(View.GONE)
                    oneCodeImageView?.setVisibility(View.VISIBLE)
                    qrCodeImageView?.setVisibility(View.GONE)
                }
                R.id.rb_qr_code -> {
                    val qrBitmap = BarcodeManager.createBarcodeBitmap(
                        content,
                        BarcodeFormat.QR_CODE,
                        ErrorCorrectionLevel.H
                    )
                    qrCodeImageView?.setImageBitmap(qrBitmap)
                    contentView?.setVisibility(View.GONE)
                    oneCodeImageView?.setVisibility(View.GONE)
                    qrCodeImageView?.setVisibility(View.VISIBLE)
                }
                R.id.rb_text -> {
                    // 设置文本展示
                    contentView?.setText(content)
                    contentView?.setVisibility(View.VISIBLE)
                    oneCodeImageView?.setVisibility(View.GONE)
                    qrCodeImageView?.setVisibility(View.GONE)
                }
            }
        }

        /** 设置扫码结果回调 */
        fun setResultCallback(callback: ((String?, Int?) -> Unit)?): Builder {
            this.resultCallback = callback;
            return this;
        }

        override fun onClick(view: View) {
            when (view) {
                cancelView -> {
                    dismiss()
                }

                ensureView -> {
                    // The dialog is dismissed before the callback runs.
                    dismiss()
                    // Happens when showCodeResult was never called, for example when only a goods
                    // result was shown, and then both values reported are null.
                    if (content == null) {
                        resultCallback?.invoke(null, null)
                    } else {
                        resultCallback?.invoke(
                            content,
                            when (insertTypeGroup?.checkedRadioButtonId) {
                                R.id.rb_one_code -> 1
                                R.id.rb_qr_code -> 2
                                else -> 0
                            }
                        )
                    }
                }
            }
        }

        /** 显示扫码结果（一般结果） */
        fun showCodeResult(
            content: String,
            barcodeFormat: BarcodeFormat
        ): Builder {
            this.content = content
            commonResultLayout?.setVisibility(View.VISIBLE) // 显示普通结果视图
            goodsResultLayout?.setVisibility(View.GONE) // 隐藏商品结果视图
            titleView?.setText(getString(R.string.scan_result_title))
            // A QR scan defaults to QR rendering, and any other format, such as EAN_13, defaults
            // to the CODE_128 barcode view.
            if (barcodeFormat == BarcodeFormat.QR_CODE) {
                insertTypeGroup?.check(R.id.rb_qr_code)
            } else {
                insertTypeGroup?.check(R.id.rb_one_code)
            }
            return this
        }

        /**
         * 显示商品结果
         * @return 返回当前Builder以支持链式调用
         */
        fun showGoodsResult(model: GoodsModel?): Builder {
            commonResultLayout?.setVisibility(View.GONE) // 隐藏普通结果视图
            goodsResultLayout?.setVisibility(View.VISIBLE) // 显示商品结果视图
            titleView?.setText(getString(R.string.scan_result_goods_title))
            // With a null model, the goods fields keep whatever text they already had.
            model?.let {
                scanGoodsNameView?.setText(it.goodsName) // 商品名称
                scanBarcodeView?.setText(it.barcode) // 条码
                scanPriceView?.setText(it.price) // 价格
                scanBrandView?.setText(it.brand) // 品牌
                scanSupplierView?.setText(it.supplier) // 供应商
                scanStandardView?.setText(it.standard) // 规格
            }
            return this
        }
    }

}
