package com.galmedex.mtlabel.http.api

import com.blankj.utilcode.util.d_2
import config.AppConfig
import r2.e_2
import r2.p_2
import java.io.File

/**
 * Each setter stores its value and returns this, so calls can be chained. versionName is built
 * once, when the object is created.
 */
class FeedbackApi : e_2, p_2 {

    /** App 版本 */
    private val versionName: String = d_2.l() + AppConfig.getVersionSuffix()

    /** 附件文件 */
    private var files: List<File>? = null

    /** 反馈内容 */
    private var feedbackQuestion: String? = null

    /** 联系方式 */
    private var contactWay: String? = null

    override fun c(): v2.a_2 {
        return v2.a_2.FORM
    }

    override fun f(): String {
        return "MHT/addFeedbackInfo"
    }

    /**
     * Replaces any earlier list; it is not appended to.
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
