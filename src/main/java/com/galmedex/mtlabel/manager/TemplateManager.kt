package com.galmedex.mtlabel.manager

import com.blankj.utilcode.util.m0_2
import com.blankj.utilcode.util.y0_2
import com.hjq.http.a_2
import com.hjq.toast.k_2
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.GoodsApi
import com.galmedex.mtlabel.http.api.TemplateScanApi
import com.galmedex.mtlabel.http.api.TemplateShareApi
import com.galmedex.mtlabel.ui.model.GoodsModel
import h3.b_2
import org.json.JSONObject
import r2.o_2
import u2.c_2
import u2.e_2
import v2.g_2
import java.io.File

object TemplateManager {
    private val baseUrlConfig: o_2 = a_2.f().m()

    /**
     * 下载模板
     */
    fun downloadTemplate(
        activity: b_2,
        downloadUrl: String,
        templateFile: File,
        callback: (templateFileAbsolute: String) -> Unit
    ) {
        // Only when y0_2.t(downloadUrl) is false is the url prefixed with baseUrlConfig.d() and
        // "MHT/". Otherwise it is used as given.
        com.hjq.http.b_2.f(activity)
            .X(g_2.GET)
            .R(templateFile)
            .a0(
                if (!y0_2.t(downloadUrl))
                    baseUrlConfig.d() + "MHT/" + downloadUrl
                else
                    downloadUrl
            )
            .V(TemplateDownloadCallback(activity, callback, templateFile))
            .Y()
    }

    class TemplateDownloadCallback(
        private val activity: b_2,
        private val onDownloadSuccess: (templateFileAbsolute: String) -> Unit,
        private val templateFile: File
    ) : c_2 {
        override fun c(file: File?) {
            activity.V2()
        }

        override fun d(file: File?, progress: Int) {

        }

        override fun g(file: File?) {
            activity.e3()
        }

        override fun e(file: File?) {
            // Reports the path of templateFile from the constructor, not the file argument.
            onDownloadSuccess.invoke(templateFile.absolutePath)
        }

        override fun a(file: File?, e: java.lang.Exception?) {
            activity.q0(R.string.template_details_download_template_fail)
            // Deletes the target file on failure, so no file is left at that path after a failed
            // download.
            if (templateFile.exists()) {
                templateFile.delete()
            }
        }
    }


    /**
     * 获取商品信息
     */
    fun queryGoodsByBarcode(
        activity: b_2,
        barcodeText: String,
        callback: (goods: GoodsModel?) -> Unit
    ) {
        com.hjq.http.b_2.g(activity).h(GoodsApi().setBarcode(barcodeText))
            .H(GoodsCallback(activity, callback))
    }

    class GoodsCallback(
        private val activity: b_2,
        private val onQueryFinish: (goods: GoodsModel?) -> Unit
    ) : e_2<JSONObject> {
        override fun b(data: JSONObject) {
            // optInt gives 0 when "code" is missing, and that case is handled as goods not found.
            val result: Int = data.optInt("code")
            when (result) {
                0 -> {
                    k_2.u(activity.getString(R.string.scan_page_goods_not_found))
                    onQueryFinish.invoke(null)
                }

                1 -> {
                    val jo: JSONObject? = data.optJSONObject("data")
                    // Returns without calling onQueryFinish. So do unknown codes and HTTP
                    // failures, so the caller is called back only for code 0 and for code 1 with
                    // data.
                    if (jo == null) {
                        k_2.u(activity.getString(R.string.scan_page_goods_wrong_data_format))
                        return
                    }
                    val goodsModel: GoodsModel = o2.b_2.b()
                        .n<GoodsModel>(
                            jo.toString(),
                            GoodsModel::class.java
                        )
                    onQueryFinish.invoke(goodsModel)
                }

                else -> k_2.u(activity.getString(R.string.scan_page_goods_unknown_result))
            }
        }

        override fun d(e: Exception?) {
            m0_2.o("onHttpFail", e.toString())
        }
    }


    /**
     * 上报模板扫描行为
     */
    fun reportTemplateScan(
        activity: b_2,
        templateId: String
    ) {
        com.hjq.http.b_2.g(activity).h(
            TemplateScanApi().setTempId(templateId)
        )
            .H(ScanReportCallback(templateId))
    }

    /**
     * The report is fire-and-forget. The response body is ignored, a failure is only logged, and
     * templateId is kept just for the log line.
     */
    class ScanReportCallback(private val templateId: String) :
        e_2<JSONObject?> {

        override fun b(data: JSONObject?) {
            //扫描模板部分不同于其他的请求回调，不需要处理data，成功即可
            timber.log.b_2.i("扫描模板行为上报成功:%s", templateId)
        }

        override fun d(e: Exception?) {
            m0_2.o("onHttpFail", e.toString())
        }
    }

    /**
     * 上报模板分享行为
     */
    fun reportTemplateShare(
        activity: b_2,
        templateId: String
    ) {
        com.hjq.http.b_2.g(activity).h(
            TemplateShareApi().setTempId(templateId)
        )
            .H(ShareReportCallback(templateId))
    }

    /**
     * Handled the same way as ScanReportCallback, for the share report.
     */
    class ShareReportCallback(private val templateId: String) :
        e_2<JSONObject?> {

        override fun b(data: JSONObject?) {
            //分享模板部分不同于其他的请求回调，不需要处理data，成功即可
            timber.log.b_2.i("分享模板行为上报成功:%s", templateId)
        }

        override fun d(e: Exception?) {
            m0_2.o("onHttpFail", e.toString())
        }
    }
}
