package de.weltalor.umd.layer.app.ui.registration.account

import android.os.Bundle

class InitialRegisterAccountActivity : AbstractRegisterAccountActivity() {

    /* Implementation of AbstractActivity */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same form as the in-app variant; differs only in passing false here.
        this.setupToolbar(false)
    }
    /* End of implementation of AbstractActivity */

}
