/*
 * Renders the HTML bundled as R.raw.lizenzen in the web view of open_source_licenses_activity.
 * onCreate inflates that layout and sets up the toolbar before calling loadLicensesContent, whose
 * coroutine is queued to the main thread and fills the view after looking it up.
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

class OpenSourceLicensesActivity : AbstractActivity() {

    private fun loadLicensesContent() {
        // Loads the bundled HTML page into the web view on the main dispatcher.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            // This block is launched as a child of the Main-dispatched coroutine, so it also runs
            // on the UI thread, which the WebView needs.
            launch {
                val webView = findViewById<WebView>(R.id.webViewOpenSourceLicenses)

                val webSettings = webView.settings
                webSettings.defaultTextEncodingName = "utf-8"
                webSettings.allowFileAccessFromFileURLs = true
                webSettings.allowUniversalAccessFromFileURLs = true

                webView.loadDataWithBaseURL(
                    "file:///android_res/raw/",
                    RawResourceReader.readRawResource(applicationContext, R.raw.lizenzen),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.open_source_licenses_activity)
        setupToolbar(true)

        loadLicensesContent()
    }
}
