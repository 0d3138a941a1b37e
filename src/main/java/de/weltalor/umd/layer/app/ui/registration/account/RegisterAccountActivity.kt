package de.weltalor.umd.layer.app.ui.registration.account

import android.os.Bundle

class RegisterAccountActivity : AbstractRegisterAccountActivity() {

    /* Implementation of AbstractActivity */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same form as the initial variant; differs only in passing true here.
        this.setupToolbar(true)
    }
    /* End of implementation of AbstractActivity */

}
