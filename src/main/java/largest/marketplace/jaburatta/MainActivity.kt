/*
 * Launcher activity that reuses BaseWebActivity's web page setup without changes.
 */
package largest.marketplace.jaburatta

import android.os.Bundle

class MainActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


}
