/*
 * Displays a packaged HTML page in a web view. onCreate sets the content view and the toolbar
 * first, then loadImpressumContent schedules a main-thread coroutine that finds
 * R.id.webViewImpressum, adjusts its settings and loads the text of R.raw.impressum.
 */
package de.weltalor.umd.layer.app.ui.information

import android.os.Bundle
import android.webkit.WebView
import de.weltalor.umd.R
import de.weltalor.umd.resources.RawResourceReader
import de.weltalor.umd.layer.app.ui.AbstractActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImpressumActivity : AbstractActivity() {

    private fun loadImpressumContent() {
        // Loads the bundled HTML page into the web view on the main dispatcher.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            // The child launch keeps the parent's Dispatchers.Main context, so findViewById and
            // every WebView call run on the UI thread.
            launch {
                val webView = findViewById<WebView>(R.id.webViewImpressum)

                val webSettings = webView.settings
                webSettings.defaultTextEncodingName = "utf-8"
                webSettings.allowFileAccessFromFileURLs = true
                webSettings.allowUniversalAccessFromFileURLs = true

                webView.loadDataWithBaseURL(
                    "file:///android_res/raw/",
                    RawResourceReader.readRawResource(applicationContext, R.raw.impressum),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.impressum_activity)
        setupToolbar(true)

        loadImpressumContent()
    }
}
