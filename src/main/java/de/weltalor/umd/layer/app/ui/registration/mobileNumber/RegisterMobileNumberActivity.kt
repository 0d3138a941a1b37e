/*
 * Shows the mobile-number registration screen by inflating its layout on top of the function-test
 * activity base and calling setupToolbar with true.
 */
package de.weltalor.umd.layer.app.ui.registration.mobileNumber

import android.os.Bundle
import de.weltalor.umd.R
import de.weltalor.umd.layer.app.ui.registration.functionTest.AbstractFunctionTestActivity

class RegisterMobileNumberActivity: AbstractFunctionTestActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.register_mobile_number_activity)
        setupToolbar(true)
    }
}
