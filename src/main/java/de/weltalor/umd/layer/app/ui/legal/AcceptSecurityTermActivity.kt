/*
 * Shows the privacy statement from a raw HTML resource and lets the user accept it with a button
 * that starts disabled. onCreate launches the loading coroutine, then wires up and disables the
 * button. The coroutine runs later on the main thread, hands the HTML to the WebView and only then
 * enables the button. Accepting stores the needed version as accepted and finishes; pressing back
 * starts CloseActivity instead. Pause and resume are reported to UMDApplication.
 */
package de.weltalor.umd.layer.app.ui.legal

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.resources.RawResourceReader
import de.weltalor.umd.layer.app.UMDApplication
import de.weltalor.umd.layer.app.close.CloseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AcceptSecurityTermActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var acceptButton: Button

    private fun enableAcceptAfterLoad() {
        // The child job inherits the main dispatcher, and join suspends until its body has
        // returned. So the button is enabled only after loadDataWithBaseURL has been called.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            launch {
                val webView = findViewById<WebView>(R.id.webViewSecurityUseTerms)
                with(webView.settings) {
                    defaultTextEncodingName = "utf-8"
                    allowFileAccessFromFileURLs = true
                    allowUniversalAccessFromFileURLs = true
                }
                webView
                    .loadDataWithBaseURL(
                        "file:///android_res/raw/",
                        RawResourceReader.readRawResource(applicationContext, R.raw.datenschutzerklaerung),
                        "text/html",
                        "UTF-8",
                        null
                    )
            }.join()
            // acceptButton is already assigned by now, because a coroutine dispatched to the main
            // thread starts only after onCreate returns.
            acceptButton.isEnabled = true
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        CloseActivity.start(this)

    }

    override fun onClick(view: View) {
        if (view == acceptButton) {
            // Writes the version reported by getNeededSecurityTermsVersion as the accepted one,
            // then closes this screen.
            ServiceLocator.data.securityTermVersionAccepted = ServiceLocator.data.getNeededSecurityTermsVersion()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accept_security_term_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        enableAcceptAfterLoad()
        acceptButton = findViewById(R.id.accept_button)
        acceptButton.setOnClickListener(this)
        acceptButton.isEnabled = false
    }

    override fun onPause() {
        super.onPause()
        UMDApplication.onActivityPaused()
    }

    override fun onResume() {
        super.onResume()
        UMDApplication.onActivityResumed()
    }

}
