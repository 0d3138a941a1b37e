/*
 * Opens the function test start screen and cancels all notifications through the notification
 * helper, so none from earlier steps remain when the test begins.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.os.Bundle
import de.weltalor.umd.R
import de.weltalor.umd.framework.core.service.ServiceLocator

class FunctionTestStartActivity : AbstractFunctionTestActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.function_test_start_activity)
        setupToolbar(false)

        val notificationHelper = ServiceLocator.instance.notificationHelper
        notificationHelper.cancelAll(applicationContext)
    }
}
