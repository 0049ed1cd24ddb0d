/*
 * Forwards a returned activity result to the template-analysis-failure callback, passing along the
 * "filePath" extra.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent

import com.galmedex.base.BaseActivity.ActivityResultListener

class AnalysisFailResultListener(private val callback: PrintSettingsActivity.OnTemplateAnalysisFailListener?) : ActivityResultListener {

    override fun onActivityResult(resultCode: Int, data: Intent?) {
        // Only result code -2 with an intent present reaches the callback; everything else is
        // ignored.
        if (callback != null && data != null && -2 == resultCode) {
            callback.onTemplateAnalysisFail(data.getStringExtra("filePath"))
        }
    }
}
