/*
 * Shows the terms of use, read as HTML from a raw resource, in a WebView beneath a toolbar.
 * onCreate must set the layout before calling loadUseTerms, because that method looks up the
 * WebView by id in that layout.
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

class ViewUseTermActivity : AbstractActivity() {

    private fun loadUseTerms() {
        // The outer coroutine and its child both run on the main thread, where WebView calls
        // belong. The child body runs only after onCreate has returned.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            launch {
                val webView = findViewById<WebView>(R.id.webViewUseTerms)
                with(webView.settings) {
                    defaultTextEncodingName = "utf-8"
                    allowFileAccessFromFileURLs = true
                    allowUniversalAccessFromFileURLs = true
                }
                // With the raw folder as base URL, relative references in the HTML resolve against
                // the app's raw resources. The resource text is read into a string on the main
                // thread before this call.
                webView
                        .loadDataWithBaseURL(
                                "file:///android_res/raw/",
                                RawResourceReader.readRawResource(applicationContext, R.raw.nutzungsbedingungen),
                                "text/html",
                                "UTF-8",
                                null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.view_use_term_activity)

        setupToolbar(true)

        loadUseTerms()
    }
}
