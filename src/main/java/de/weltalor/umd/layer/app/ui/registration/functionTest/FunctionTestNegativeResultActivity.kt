/*
 * Shows the negative function-test result layout, with the toolbar set up and no logic of its own.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.os.Bundle
import de.weltalor.umd.R

class FunctionTestNegativeResultActivity : AbstractFunctionTestActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.function_test_negative_result_activity)
        setupToolbar(false)
    }
}
