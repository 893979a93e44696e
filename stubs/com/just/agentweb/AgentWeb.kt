// Stand-in for AgentWeb, which no registry serves: what BaseWebActivity uses, on a plain WebView.
package com.just.agentweb

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.view.*
import android.webkit.*
import android.widget.ProgressBar

class AgentWeb private constructor(private val activity: Activity) : WebViewClient() {
    enum class SecurityType { STRICT_CHECK }

    val webView = WebView(activity)
    val webCreator get() = this
    val webLifeCycle get() = this
    val jsAccessEntrace get() = this
    private val indicator = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private lateinit var errorView: View
    private var interceptUnknownUrl = false

    fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
        parent.addView(indicator, ViewGroup.LayoutParams.MATCH_PARENT, 0)
        parent.addView(webView, layoutParams)
        webView.webViewClient = this
    }

    fun useDefaultIndicator(color: Int, height: Int) = apply {
        indicator.progressTintList = ColorStateList.valueOf(color)
        indicator.layoutParams.height = height
    }

    fun setWebChromeClient(webChromeClient: WebChromeClient) = apply {
        webChromeClient.indicator = indicator
        webView.webChromeClient = webChromeClient
    }

    fun setAgentWebWebSettings(agentWebSettings: IAgentWebSettings<*>) = apply { agentWebSettings.toSetting(webView) }

    fun setMainFrameErrorView(layoutRes: Int, clickViewId: Int) = apply {
        errorView = View.inflate(activity, layoutRes, null)
        errorView.visibility = View.GONE
        (webView.parent as ViewGroup).addView(errorView, webView.layoutParams)
        (errorView.findViewById<View>(clickViewId) ?: errorView).setOnClickListener {
            errorView.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webView.reload()
        }
    }

    fun setSecurityType(type: SecurityType) = this

    /**
     * The way is ignored in this stub, which always shows a confirm dialog before opening a
     * resolvable non-web URI in another app. AgentWeb uses this setting to choose that behaviour.
     */
    fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

    fun interceptUnkownUrl() = apply { interceptUnknownUrl = true }

    fun createAgentWeb() = this
    fun ready() = this
    fun go(url: String) = apply { webView.loadUrl(url) }
    fun callJs(js: String) = webView.evaluateJavascript(js, null)
    fun onPause() = webView.onPause()
    fun onResume() = webView.onResume()
    fun onDestroy() = webView.destroy()

    fun handleKeyEvent(keyCode: Int, event: KeyEvent) =
        (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()).also { if (it) webView.goBack() }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.scheme == "http" || uri.scheme == "https") return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(activity.packageManager) == null) return interceptUnknownUrl
        AlertDialog.Builder(activity).setMessage("Open $uri in another app?")
            .setPositiveButton(android.R.string.ok) { _, _ -> activity.startActivity(intent) }.show()
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        view.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    companion object {
        fun with(activity: Activity) = AgentWeb(activity)
    }
}

class DefaultWebClient {
    enum class OpenOtherPageWays { ASK }
}

open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var indicator: ProgressBar? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        indicator?.progress = newProgress
    }
}

interface IAgentWebSettings<T : WebSettings> {
    fun toSetting(webView: WebView): IAgentWebSettings<*>
    val webSettings: T
}

abstract class AbsAgentWebSettings : IAgentWebSettings<WebSettings> {
    final override lateinit var webSettings: WebSettings
        private set

    protected abstract fun bindAgentWebSupport(agentWeb: AgentWeb)

    /**
     * This stub only enables JavaScript, whereas AgentWeb's AbsAgentWebSettings also sets further
     * WebView options such as caching and storage.
     */
    override fun toSetting(webView: WebView): IAgentWebSettings<*> = apply {
        webSettings = webView.settings
        webSettings.javaScriptEnabled = true
    }
}
