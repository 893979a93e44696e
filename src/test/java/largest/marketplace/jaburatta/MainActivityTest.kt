/*
 * Robolectric tests of MainActivity, each run on an activity built with a "neworder" extra and
 * taken through setup, with its WebView read from the root container. The tests drive that page
 * through the shadowed WebView, main looper and activity results. They cover loading the
 * deep-linked order, timing out the splash, back navigation over a pushed history, and the file
 * chooser round trip.
 */
package largest.marketplace.jaburatta

import android.app.Activity.*
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.*
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("neworder", "orders/17"))
        .setup().get()
    /**
     * Index 1 because the progress indicator is added to the container before the WebView.
     */
    private val webView = activity.findViewById<ViewGroup>(R.id.root_container)!!.getChildAt(1) as WebView

    @Test
    fun opensTheOrderOfItsDeepLink() = assertEquals(activity.url + "orders/17", shadowOf(webView).lastLoadedUrl)

    @Test
    fun hidesTheSplashAfterFourSeconds() {
        val splash = activity.findViewById<View>(R.id.lay_splash)!!
        assertEquals(View.VISIBLE, splash.visibility)
        // Advancing the main looper by four seconds runs every delayed post due by then, so the
        // splash must be hidden by a post of at most that delay.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun backKeyGoesBackButNotToTheLoginPage() {
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // History ends on orders/2. The first back press moves to orders/1, and the second must
        // leave it there because the only earlier entry is login.
        for (page in listOf("login", "orders/1", "orders/2")) shadowOf(webView).pushEntryToHistory(activity.url + page)
        repeat(2) {
            activity.onKeyDown(back.keyCode, back)
            assertEquals(activity.url + "orders/1", webView.url)
        }
    }

    @Test
    fun uploadsTheChosenFileToThePage() {
        val params = object : FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = null
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val file = Uri.parse("content://files/1")
        // newRawUri makes a clip with one item and addItem appends a second, so this result
        // carries the same URI twice.
        val files = Intent().apply { clipData = ClipData.newRawUri(null, file).apply { addItem(ClipData.Item(file)) } }
        val chosen = mutableListOf<List<Uri>?>()
        // There are three rounds: a single data URI gives a one-item list, the two-item clip gives
        // both URIs, and a cancel with no data must deliver null.
        for ((result, data) in listOf(RESULT_OK to Intent().setData(file), RESULT_OK to files, RESULT_CANCELED to null)) {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, { chosen += it?.toList() }, params)
            // Answers the chooser intent the activity launched for a result, which must end in the
            // callback passed just above being called once.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)
        }
        assertEquals(listOf(listOf(file), listOf(file, file), null), chosen)
    }
}
