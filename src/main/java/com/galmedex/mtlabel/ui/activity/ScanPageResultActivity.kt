/*
 * Displays a scanned text result passed in as a string extra, shown as selectable text so it can
 * be copied.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.R

class ScanPageResultActivity : AppActivity() {

    companion object {
        const val EXTRA_RESULT = "result"


        //＝＝＝＝＝＝＝＝＝以下为该类 Activity 启动器 Start＝＝＝＝＝＝＝＝＝
        fun start(context: Context, result: String) {
            val intent = Intent(context, ScanPageResultActivity::class.java)
            intent.putExtra(EXTRA_RESULT, result)

            // 如果当前不是Activity，而是Service、Broadcast等，需要添加新任务栈标志
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
        //＝＝＝＝＝＝＝＝＝以上为该类 Activity 启动器 End＝＝＝＝＝＝＝＝＝

    }

    private val tvResult: TextView? by lazy { findViewById<TextView>(R.id.tv_result) }

    override fun getLayoutId(): Int = R.layout.scan_page_result_activity

    override fun initView() {
    }

    override fun initData() {
        // Reads the text under the same key that start() writes it to.
        tvResult?.text = getString(EXTRA_RESULT)
        // Makes the text selectable so the user can copy the scanned content.
        tvResult?.setTextIsSelectable(true)
    }

}
