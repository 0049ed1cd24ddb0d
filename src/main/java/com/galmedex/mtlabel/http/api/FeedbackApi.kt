/*
 * Describes a form-encoded feedback submission that collects the feedback text, contact details
 * and attachment files before the HTTP layer reads its getApi path and FORM body type. The version
 * label is fixed when the object is built. The other fields stay null until their setters run.
 */
package com.galmedex.mtlabel.http.api

import com.blankj.utilcode.util.AppUtils
import com.galmedex.mtlabel.config.AppConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestType
import java.io.File

class FeedbackApi : IRequestApi, IRequestType {

    /** App 版本 */
    private val versionName: String = AppUtils.getAppName() + AppConfig.getVersionSuffix()

    /** 附件文件 */
    private var files: List<File>? = null

    /** 反馈内容 */
    private var feedbackQuestion: String? = null

    /** 联系方式 */
    private var contactWay: String? = null

    override fun getBodyType(): com.hjq.http.model.BodyType {
        return com.hjq.http.model.BodyType.FORM
    }

    override fun getApi(): String {
        return "MHT/addFeedbackInfo"
    }

    /**
     * Each setter stores its argument and returns this, so calls can chain before the request is
     * sent.
     */
    fun setFiles(files: List<File>): FeedbackApi {
        this.files = files
        return this
    }

    fun setFeedbackQuestion(feedbackQuestion: String): FeedbackApi {
        this.feedbackQuestion = feedbackQuestion
        return this
    }

    fun setContactWay(contactWay: String): FeedbackApi {
        this.contactWay = contactWay
        return this
    }
}
