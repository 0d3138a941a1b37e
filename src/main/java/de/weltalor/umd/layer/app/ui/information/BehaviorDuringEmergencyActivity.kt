/*
 * Shows the static screen from emergency_help_activity under a toolbar; unlike the other screens
 * here it loads no HTML.
 */
package de.weltalor.umd.layer.app.ui.information

import android.os.Bundle
import de.weltalor.umd.R
import de.weltalor.umd.layer.app.ui.AbstractActivity

class BehaviorDuringEmergencyActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.emergency_help_activity)
        setupToolbar(true)
    }
}
