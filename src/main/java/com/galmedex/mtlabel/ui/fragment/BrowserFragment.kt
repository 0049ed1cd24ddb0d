/*
 * Shows a web page inside a fragment. The URL given to newInstance is loaded into a BrowserView,
 * and a loading status stays up until BrowserClient reports that the page finished or failed.
 * Pull-to-refresh and the error retry both go through reload. Every link the page tries to follow
 * is kept out of this view.
 */
package com.galmedex.mtlabel.ui.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.galmedex.base.action.StatusAction
import annotation.CheckNet
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.app.TitleBarFragment
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.ui.activity.BrowserActivity
import com.galmedex.mtlabel.widget.BrowserView
import com.galmedex.mtlabel.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import java.util.Locale

/**
 *    desc   : 网页链接
 */
class BrowserFragment : TitleBarFragment<BaseActivity?>(), StatusAction, OnRefreshListener {
    companion object {
        private const val URL_KEY = "url"
        /**
         * The URL is not held in a field: it travels in the arguments bundle under URL_KEY, and
         * initViews reads it back by the same key.
         */
        @AppLog
        fun newInstance(url: String): BrowserFragment {
            val fragment = BrowserFragment()
            val bundle = Bundle()
            bundle.putString(URL_KEY, url)
            fragment.arguments = bundle
            return fragment
        }
    }
    private val hintLayout by lazy { findViewById<StatusLayout>(R.id.hl_browser_hint) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.sl_browser_refresh) }
    private val browserView by lazy { findViewById<BrowserView>(R.id.wv_browser_view) }

    override fun getStatusLayout(): StatusLayout = hintLayout!!

    override fun getLayoutId(): Int = R.layout.browser_fragment

    override fun initViews() {
        browserView?.let {
            it.setBrowserViewClient(BrowserClient())
            it.setBrowserChromeClient(BrowserView.ChromeClient(it))
            // The non-null assertion throws here when no URL is found under URL_KEY.
            it.loadUrl(getString(URL_KEY)!!)
        }

        // Loading is shown after loadUrl starts. It is cleared only by onPageFinished or replaced
        // by showError, so a page that does neither keeps showing loading.
        showLoading()
    }

    override fun initListener() {
        browserView?.setLifecycleOwner(this)
        refreshLayout?.setOnRefreshListener(this)
    }

    /**
     * [OnRefreshListener]
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        reload()
    }

    /**
     * 重新加载
     */
    @CheckNet
    private fun reload() {
        browserView?.reload()
    }

    inner class BrowserClient : BrowserView.WebClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}

        override fun onPageFinished(view: WebView, url: String) {
            // This also runs after the first load, when no refresh gesture was started.
            refreshLayout?.finishRefresh()
            hideStatus()
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            post {
                showError(object : StatusLayout.RetryListener {
                    override fun onRetry(layout: StatusLayout) {
                     reload()
                    }
                })
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // 跳转到浏览器打开
            val scheme = Uri.parse(url).scheme?.lowercase(Locale.getDefault()) ?: return true
            if (scheme == "http" || scheme == "https") {
                BrowserActivity.start(getAttachActivity()!!, url)
            }
            // Because this always returns true, the WebView never navigates in place.
            return true
        }
    }
}
