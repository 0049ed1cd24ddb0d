/*
 * Logs an info message ("print record submitted") when a print-record submission succeeds;
 * failures are ignored.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.http.model.HttpData

import timber.log.Timber

import com.hjq.http.listener.OnHttpListener

class PrintRecordCallback: OnHttpListener<HttpData<Void>> {
    override fun onSucceed(result: HttpData<Void>?) {
        Timber.i("提交打印记录成功")
    }

    override fun onFail(e: Exception?) {}
}
