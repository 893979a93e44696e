/*
 * Shows a full-screen web page in an activity that can appear over the lock screen. onCreate
 * builds an AgentWeb view inside the root container and loads the fixed url plus an optional
 * "neworder" extra. It then hides a splash overlay four seconds later. A custom chrome client
 * sends the page's file picker requests through an activity result launcher and passes the chosen
 * URIs back to the page. Key presses go to the web view's history first, except when the previous
 * page is the login page. Pause, resume and destroy are passed on to the web view.
 */
package largest.marketplace.jaburatta

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.IAgentWebSettings
import com.just.agentweb.WebChromeClient

/**
 * Open so that subclasses such as MainActivity get this whole web setup by calling super.onCreate.
 */
open class BaseWebActivity : AppCompatActivity() {
    protected var mAgentWeb: AgentWeb? = null
    private lateinit var mLinearLayout: LinearLayout
    private val TAG = "BaseWebActivity"
    private var lay_splash: ConstraintLayout? = null
    var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        // These flags let the page show above the keyguard, wake the screen and keep it on while
        // this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        )
        setContentView(R.layout.activity_web)
        mLinearLayout = findViewById(R.id.root_container)!!
        lay_splash = findViewById(R.id.lay_splash)
        // A missing extra becomes empty, so the page loaded is just url; an extra of "abc" loads
        // url followed by "abc".
        val action = intent.getStringExtra("neworder") ?: ""
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(mLinearLayout, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            .useDefaultIndicator(Color.RED, 5)
            .setWebChromeClient(mWebChromeClient)
            .setAgentWebWebSettings(object : AbsAgentWebSettings() {
                protected override fun bindAgentWebSupport(agentWeb: AgentWeb) {}

                override fun toSetting(webView: WebView): IAgentWebSettings<*> {
                    val iAgentWebSettings = super.toSetting(webView)
                    // Lets page media start playing without a tap from the user.
                    iAgentWebSettings.webSettings.mediaPlaybackRequiresUserGesture = false
                    return iAgentWebSettings
                }
            })
            .setMainFrameErrorView(R.layout.no_connection, -1)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready()
            .go(url + action)
        if (mAgentWeb?.jsAccessEntrace != null) {
            mAgentWeb?.jsAccessEntrace?.callJs("")
        }
        // Hide the splash overlay after a fixed delay
        val handler = Handler(Looper.getMainLooper())
        // The splash is hidden on a fixed timer, whether or not the page has finished loading.
        handler.postDelayed({
            if (lay_splash != null) {
                lay_splash!!.visibility = View.GONE
            }
        }, 4000)

    }

    val url: String
        get() = "https://marketplace.example/"

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
        ): Boolean {
            // The callback is kept so that the launcher's result can answer it later; returning
            // true tells the WebView that the app will deliver the result.
            fileChooserValueCallback = callback
            fileChooserResultLauncher.launch(params.createIntent())
            return true
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
        }

        // Launcher to handle file chooser result
        private fun createFileChooserResultLauncher(): ActivityResultLauncher<Intent> {
            // Runs while this object is built during activity construction, before onCreate,
            // because registerForActivityResult must be called before the activity is started.
            return this@BaseWebActivity.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK && fileChooserValueCallback != null) {
                    // A multi-select that returns clipData with three items becomes an array of
                    // three URIs; a single pick with no clipData uses data instead.
                    fileChooserValueCallback!!.onReceiveValue(
                        result.data?.clipData?.run { Array(itemCount) { getItemAt(it).uri } }
                            ?: result.data?.data?.let { arrayOf(it) }
                    )
                } else {
                    // A cancelled picker, or one with no stored callback, answers null, which
                    // tells the page that nothing was chosen.
                    fileChooserValueCallback?.onReceiveValue(null)
                }
            }
        }

        private var fileChooserValueCallback: ValueCallback<Array<Uri>>? = null
        private val fileChooserResultLauncher = createFileChooserResultLauncher()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val mWebView = mAgentWeb?.webCreator?.webView
        val mWebBackForwardList = mWebView?.copyBackForwardList()
        if (mWebBackForwardList != null) {
            // An index of 0 means there is no earlier page, so the login check is skipped.
            if (mWebBackForwardList.currentIndex > 0) {
                val previousUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.currentIndex - 1)
                    .url
                Log.e(TAG, "onKeyDown:previous $previousUrl")
                // When going back would land on the login page, the WebView history is bypassed
                // and the key gets the activity's default handling.
                if (previousUrl == url + "login") return super.onKeyDown(keyCode, event)
            }
        }
        // AgentWeb gets the first chance at the key, for example to step back in web history; if
        // it declines, the default handling applies.
        return if ((mAgentWeb != null) && mAgentWeb!!.handleKeyEvent(
                keyCode,
                event
            )
        ) true else super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // The web view is paused before the activity's own pause runs.
        if (null != mAgentWeb) mAgentWeb!!.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        if (null != mAgentWeb) mAgentWeb!!.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    protected override fun onStop() {
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The web view is torn down after the activity's own destroy has run.
        if (null != mAgentWeb) mAgentWeb!!.webLifeCycle?.onDestroy()
    }

    override fun onBackPressed() {
        Log.e(TAG, "onBackPressed: ")
        super.onBackPressed()
    }
}
