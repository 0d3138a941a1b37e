/*
 * Shows the emergency help layout with its toolbar and, as soon as the screen is created, stops
 * CallMonitoringService so the call monitoring started for the emergency call ends.
 */
package de.weltalor.umd.layer.app.ui.emergency

import android.content.Intent
import android.os.Bundle
import de.weltalor.umd.R
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.service.CallMonitoringService

class EmergencyCallResultActivity : AbstractActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

        setContentView(R.layout.emergency_help_activity)
		setupToolbar(false)

		stopService(Intent(this, CallMonitoringService::class.java))
	}
}
