/*
 * Presents the HTML from R.raw.datenschutzerklaerung in a web view. onCreate must set
 * view_security_term_activity as content before loadSecurityTermsContent runs, because the
 * main-thread coroutine it queues looks up R.id.webViewSecurityUseTerms in that layout and then
 * configures and loads it.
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

class ViewSecurityTermActivity : AbstractActivity() {

    private fun loadSecurityTermsContent() {
        // Loads the bundled HTML page into the web view on the main dispatcher.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            // The nested coroutine inherits the Main dispatcher, so all view access stays on the
            // main thread.
            launch {
                val webView = findViewById<WebView>(R.id.webViewSecurityUseTerms)

                val webSettings = webView.settings
                webSettings.defaultTextEncodingName = "utf-8"
                webSettings.allowFileAccessFromFileURLs = true
                webSettings.allowUniversalAccessFromFileURLs = true

                // The page text is passed in as a string with the raw resource folder as its base,
                // so relative links point there.
                webView.loadDataWithBaseURL(
                    "file:///android_res/raw/",
                    RawResourceReader.readRawResource(applicationContext, R.raw.datenschutzerklaerung),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_security_term_activity)
        setupToolbar(true)

        loadSecurityTermsContent()
    }
}
