/*
 * Shows a four-entry language list and switches the app language. initData marks the entry that
 * matches the applied locale. Clicking an unselected entry applies that locale, or the system
 * language for the first entry. It then restarts the app from the splash screen by starting
 * SplashActivity and calling DataManager's finishAllActivities with SplashActivity.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.LanguageUtils
import com.galmedex.base.BaseAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.DataManager
import com.galmedex.mtlabel.ui.adapter.LanguageAdapter
import com.galmedex.mtlabel.ui.model.LanguageModel
import java.util.Locale

class LanguageActivity : AppActivity() {
    private val rvLanguage: RecyclerView? by lazy { findViewById(R.id.rv_language) }
    private val mAdapter = LanguageAdapter(this)
    private val localeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (Intent.ACTION_LOCALE_CHANGED == intent.action) {
                hideDialog()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.language_activity

    override fun initData() {
        // The entry order matters, because the index in this list is the click position, and both
        // the selection below and the click handler match on it.
        val list: MutableList<LanguageModel> = listOf(
            LanguageModel(getString(R.string.language_change_follow_system)),
            LanguageModel(getString(R.string.language_change_simplified_chinese)),
            LanguageModel(getString(R.string.language_change_traditional_chinese)),
            LanguageModel(getString(R.string.language_change_english))
        ).toMutableList()

        // 没有取到语言时选中“跟随系统”
        val locale = LanguageUtils.getAppliedLanguage()
        // A null applied language selects follow-system, and CHINA and TAIWAN select their own
        // entries; any other locale, not only English, selects the last entry.
        val model = when {
            locale == null -> list[0]
            locale == Locale.CHINA -> list[1]
            locale == Locale.TAIWAN -> list[2]
            else -> list[3]
        }
        model.isSelected = true

        mAdapter.setData(list)
    }

    override fun initView() {
        mAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                // Clicking the entry that is already selected does nothing, so it causes no
                // restart.
                if (mAdapter.getItem(position).isSelected) return

                // Position 0 applies the system language inside its branch and yields null, so the
                // applyLanguage call below is skipped; positions 1 and 2 give CHINA and TAIWAN,
                // and any later position gives ENGLISH.
                val locale = when (position) {
                    0 -> { // 跟随系统
                        LanguageUtils.applySystemLanguage()
                        null
                    }

                    1 -> { // 简体中文
                        Locale.CHINA
                    }

                    2 -> { // 繁体中文
                        Locale.TAIWAN
                    }

                    else -> { // 英文
                        Locale.ENGLISH
                    }
                }
                locale?.let { LanguageUtils.applyLanguage(it) }

                // 重新打开启动页
                startActivity(SplashActivity::class.java)
                DataManager.getInstance().finishAllActivities(SplashActivity::class.java)
            }
        })

        rvLanguage?.adapter = mAdapter
    }
}
