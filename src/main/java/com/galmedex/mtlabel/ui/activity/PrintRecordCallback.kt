package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.http.model.HttpData

import timber.log.Timber

import u2.HttpCallback

/**
 * Result of submitting a print record; only success is logged.
 */
class PrintRecordCallback: HttpCallback<HttpData<Void>> {
    override fun onSucceed(result: HttpData<Void>?) {
        Timber.i("提交打印记录成功")
    }

    /**
     * A failed submission is ignored.
     */
    override fun onFail(e: Exception?) {}
}
