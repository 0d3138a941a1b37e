/*
 * Shows a bundled HTML page under the toolbar. onCreate inflates the layout before loadHelpContent
 * queues a main-thread coroutine, which finds the web view, sets its text options and loads the
 * string read from R.raw.funktionsweise.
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

class AppHelpActivity : AbstractActivity() {

    private fun loadHelpContent() {
        // Loads the bundled HTML page into the web view on the main dispatcher.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            // The inner launch inherits Dispatchers.Main, so the view lookup and the web view
            // calls run on the main thread.
            launch {
                val webView = findViewById<WebView>(R.id.webViewHelp)

                val webSettings = webView.settings
                webSettings.defaultTextEncodingName = "utf-8"
                webSettings.allowFileAccessFromFileURLs = true
                webSettings.allowUniversalAccessFromFileURLs = true

                // With this base URL, relative references in the page resolve against the raw
                // resource folder.
                webView.loadDataWithBaseURL(
                    "file:///android_res/raw/",
                    RawResourceReader.readRawResource(applicationContext, R.raw.funktionsweise),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_help_activity)
        setupToolbar(true)

        loadHelpContent()
    }
}
