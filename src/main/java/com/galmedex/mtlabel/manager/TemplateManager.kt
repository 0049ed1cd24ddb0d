/*
 * Sends the app's template and goods requests through EasyHttp: downloading a template into a file
 * the caller supplies, looking up goods by barcode, and reporting template scan and share events.
 * Each public function builds one request, passes the activity to EasyHttp and attaches one of the
 * nested listener classes. These listeners turn the response into a dialog change, a toast, a log
 * line or a caller callback. The download callback receives the target file's absolute path and
 * the goods callback receives a GoodsModel or null; the two report calls return nothing to the
 * caller.
 */
package com.galmedex.mtlabel.manager

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.hjq.http.EasyConfig
import com.hjq.toast.Toaster
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.GoodsApi
import com.galmedex.mtlabel.http.api.TemplateScanApi
import com.galmedex.mtlabel.http.api.TemplateShareApi
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.app.AppActivity
import org.json.JSONObject
import com.hjq.http.config.IRequestServer
import com.hjq.http.listener.OnDownloadListener
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.model.HttpMethod
import java.io.File

object TemplateManager {
    /**
     * Read once when the object is first accessed, so EasyConfig must already be initialized by
     * then, and later server changes are not picked up by downloads.
     */
    private val baseUrlConfig: IRequestServer = EasyConfig.getInstance().getServer()

    /**
     * 下载模板
     */
    fun downloadTemplate(
        activity: AppActivity,
        downloadUrl: String,
        templateFile: File,
        callback: (templateFileAbsolute: String) -> Unit
    ) {
        // Only when RegexUtils.isURL(downloadUrl) is false is the url prefixed with baseUrlConfig.getHost() and
        // "MHT/". Otherwise it is used as given.
        com.hjq.http.EasyHttp.download(activity)
            .method(HttpMethod.GET)
            .file(templateFile)
            .url(
                if (!RegexUtils.isURL(downloadUrl))
                    baseUrlConfig.getHost() + "MHT/" + downloadUrl
                else
                    downloadUrl
            )
            .listener(TemplateDownloadCallback(activity, callback, templateFile))
            .start()
    }

    /**
     * The activity's dialog is shown from onDownloadStart until onDownloadEnd. Success hands on
     * the path of the caller's templateFile, and failure shows a toast and removes that file.
     */
    class TemplateDownloadCallback(
        private val activity: AppActivity,
        private val onDownloadSuccess: (templateFileAbsolute: String) -> Unit,
        private val templateFile: File
    ) : OnDownloadListener {
        override fun onDownloadStart(file: File?) {
            activity.showDialog()
        }

        override fun onDownloadProgressChange(file: File?, progress: Int) {

        }

        override fun onDownloadEnd(file: File?) {
            activity.hideDialog()
        }

        override fun onDownloadSuccess(file: File?) {
            // Reports the path of the templateFile given at construction, not of the file argument
            // the listener receives.
            onDownloadSuccess.invoke(templateFile.absolutePath)
        }

        override fun onDownloadFail(file: File?, e: java.lang.Exception?) {
            activity.toast(R.string.template_details_download_template_fail)
            // After a failed download the target path no longer holds whatever partial content was
            // written.
            if (templateFile.exists()) {
                templateFile.delete()
            }
        }
    }


    /**
     * 获取商品信息
     */
    fun queryGoodsByBarcode(
        activity: AppActivity,
        barcodeText: String,
        callback: (goods: GoodsModel?) -> Unit
    ) {
        com.hjq.http.EasyHttp.get(activity).api(GoodsApi().setBarcode(barcodeText))
            .request(GoodsCallback(activity, callback))
    }

    class GoodsCallback(
        private val activity: AppActivity,
        private val onQueryFinish: (goods: GoodsModel?) -> Unit
    ) : OnHttpListener<JSONObject> {
        override fun onSucceed(data: JSONObject) {
            // optInt yields 0 when "code" is absent or not numeric, so such a response takes the
            // not-found branch.
            val result: Int = data.optInt("code")
            // The caller's callback runs for code 0 with null and for code 1 with a parsed model;
            // any other code only shows a toast.
            when (result) {
                0 -> {
                    Toaster.show(activity.getString(R.string.scan_page_goods_not_found))
                    onQueryFinish.invoke(null)
                }

                1 -> {
                    val jo: JSONObject? = data.optJSONObject("data")
                    // When there is no "data" object, only a toast appears and onQueryFinish is
                    // not invoked.
                    if (jo == null) {
                        Toaster.show(activity.getString(R.string.scan_page_goods_wrong_data_format))
                        return
                    }
                    // The JSON object is turned back into text and parsed into GoodsModel with the
                    // shared Gson from GsonFactory.
                    val goodsModel: GoodsModel = com.hjq.gson.factory.GsonFactory.getSingletonGson()
                        .fromJson<GoodsModel>(
                            jo.toString(),
                            GoodsModel::class.java
                        )
                    onQueryFinish.invoke(goodsModel)
                }

                else -> Toaster.show(activity.getString(R.string.scan_page_goods_unknown_result))
            }
        }

        override fun onFail(e: Exception?) {
            // A failed request is only logged, and onQueryFinish is not called.
            LogUtils.e("onHttpFail", e.toString())
        }
    }


    /**
     * 上报模板扫描行为
     */
    fun reportTemplateScan(
        activity: AppActivity,
        templateId: String
    ) {
        // The response body is not used; the request exists only to record the scan on the server.
        com.hjq.http.EasyHttp.get(activity).api(
            TemplateScanApi().setTempId(templateId)
        )
            .request(ScanReportCallback(templateId))
    }

    /**
     * Success logs the template id through Timber and failure logs the exception; neither outcome
     * reaches the caller.
     */
    class ScanReportCallback(private val templateId: String) :
        OnHttpListener<JSONObject?> {

        override fun onSucceed(data: JSONObject?) {
            //扫描模板部分不同于其他的请求回调，不需要处理data，成功即可
            timber.log.Timber.i("扫描模板行为上报成功:%s", templateId)
        }

        override fun onFail(e: Exception?) {
            LogUtils.e("onHttpFail", e.toString())
        }
    }

    /**
     * 上报模板分享行为
     */
    fun reportTemplateShare(
        activity: AppActivity,
        templateId: String
    ) {
        com.hjq.http.EasyHttp.get(activity).api(
            TemplateShareApi().setTempId(templateId)
        )
            .request(ShareReportCallback(templateId))
    }

    /**
     * Handles the share report the same way ScanReportCallback handles the scan report.
     */
    class ShareReportCallback(private val templateId: String) :
        OnHttpListener<JSONObject?> {

        override fun onSucceed(data: JSONObject?) {
            //分享模板部分不同于其他的请求回调，不需要处理data，成功即可
            timber.log.Timber.i("分享模板行为上报成功:%s", templateId)
        }

        override fun onFail(e: Exception?) {
            LogUtils.e("onHttpFail", e.toString())
        }
    }
}
