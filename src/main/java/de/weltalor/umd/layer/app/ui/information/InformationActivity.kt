/*
 * Acts as a menu that opens the other information screens or external websites. onCreate inflates
 * the layout, and setupClickListeners then makes this activity the one click listener for every
 * entry. onClick maps the clicked view's id to an Intent. The fixed entries start in-app
 * activities. The two optional website entries become visible only when their string resources are
 * filled, and they pass the configured address to ACTION_VIEW.
 */
package de.weltalor.umd.layer.app.ui.information

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import de.weltalor.umd.R
import de.weltalor.umd.layer.app.ui.AbstractActivity

class InformationActivity : AbstractActivity(), View.OnClickListener{

    private fun setupClickListeners() {
        findViewById<TextView>(R.id.emergency_help).setOnClickListener(this)
        findViewById<TextView>(R.id.help).setOnClickListener(this)
        findViewById<TextView>(R.id.impressum).setOnClickListener(this)
        findViewById<TextView>(R.id.open_source_licenses).setOnClickListener(this)
        findViewById<TextView>(R.id.use_terms).setOnClickListener(this)
        findViewById<TextView>(R.id.security_terms).setOnClickListener(this)

        // The optional links are only shown when both URL and link text are configured.
        val url01 = getString(R.string.website_url_01)
        val url01Text = getString(R.string.website_url_01_text)
        // Both strings must be non-blank. The infix and evaluates both sides but gives the same
        // result as &&. An entry that is left out gets no listener and keeps whatever visibility
        // the layout gives it.
        if (url01.isNotBlank() and url01Text.isNotBlank()) {
            val websiteUrl01 = findViewById<TextView>(R.id.website_url)
            websiteUrl01.setOnClickListener(this)
            websiteUrl01.visibility = View.VISIBLE
        }

        val url02 = getString(R.string.website_url_02)
        val url02Text = getString(R.string.website_url_02_text)
        if (url02.isNotBlank() and url02Text.isNotBlank()) {
            val websiteUrl02 = findViewById<TextView>(R.id.support_url)
            websiteUrl02.setOnClickListener(this)
            websiteUrl02.visibility = View.VISIBLE
        }
    }

    private fun withHttpPrefix(uriString: String) : String {
        val withHttpPrefix = if (uriString.startsWith("http://") || uriString.startsWith("https://")) {
            uriString
        } else {
            "http://$uriString"
        }
        return withHttpPrefix
    }

    /**
     * A null view, or an id not covered by the when, yields no intent, so the click is ignored.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            val intent = when (v.id) {
                R.id.impressum -> Intent(this, ImpressumActivity::class.java)
                R.id.open_source_licenses -> Intent(this, OpenSourceLicensesActivity::class.java)
                R.id.use_terms -> Intent(this, ViewUseTermActivity::class.java)
                R.id.security_terms -> Intent(this, ViewSecurityTermActivity::class.java)
                R.id.help -> Intent(this, AppHelpActivity::class.java)
                R.id.emergency_help -> Intent(this, BehaviorDuringEmergencyActivity::class.java)
                R.id.website_url -> {
                    // The URL is read from resources again at click time rather than taken from
                    // setupClickListeners.
                    val uriString01 = getString(R.string.website_url_01)
                    Intent(Intent.ACTION_VIEW, Uri.parse(withHttpPrefix(uriString01)))
                }
                R.id.support_url -> {
                    val uriString02 = getString(R.string.website_url_02)
                    Intent(Intent.ACTION_VIEW, Uri.parse(withHttpPrefix(uriString02)))
                }
                else -> null
            }
            if (intent != null) {
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.information_activity)
        setupToolbar(true)

        setupClickListeners()
    }
}
