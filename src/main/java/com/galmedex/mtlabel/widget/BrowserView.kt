/*
 * A WebView with JavaScript and DOM storage switched on that, once given a LifecycleOwner, pauses,
 * resumes and destroys itself with that owner. Callers set clients through the typed setters,
 * which accept only the nested WebClient and ChromeClient classes.
 */
package com.galmedex.mtlabel.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 *    desc   : 网页控件：跟随生命周期暂停、恢复和销毁
 */
class BrowserView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr), LifecycleEventObserver {

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun setBrowserViewClient(client: WebClient) {
        webViewClient = client
    }

    fun setBrowserChromeClient(client: ChromeClient) {
        webChromeClient = client
    }

    /**
     * Must be called for the lifecycle handling to work; if the owner is already resumed, the
     * registry replays events up to that state, so onResume runs at once.
     */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_PAUSE -> onPause()
            Lifecycle.Event.ON_DESTROY -> {
                // The observer is removed before destroy so no later event reaches a destroyed
                // WebView.
                source.lifecycle.removeObserver(this)
                destroy()
            }
            else -> {}
        }
    }

    /** The pages' own links and loading events. */
    open class WebClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}

        override fun onPageFinished(view: WebView, url: String) {}

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {}

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false
    }

    /** Shows the page title as the title of the activity that holds the view. */
    open class ChromeClient(private val webView: BrowserView) : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String?) {
            // Uses the BrowserView's context, not the view passed in; a context that is not an
            // Activity leaves the title unchanged.
            if (title != null) (webView.context as? Activity)?.title = title
        }
    }
}
