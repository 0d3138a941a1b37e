package de.weltalor.umd.layer.app.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.app.UMDApplication
import de.weltalor.umd.layer.app.ui.registration.account.InitialRegisterAccountActivity
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState

/**
 * Welcome screen of the application with a button to start the registration of an account.
 */
class WelcomeActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Button that starts the registration, set during onCreate.
     */
    private lateinit var registrationButton: Button

    /**
     * When the start registration button is pressed the next registration screen gets shown to the user.
     * Updates the current activation status as well.
     *
     * @param view view which was clicked to get to the onClick method, i.e. the registration button
     */
    @Override
    override fun onClick( view: View) {
        // Only the registration button is wired to this listener in onCreate, so clicks from any
        // other view do nothing.
        if ( view == registrationButton) {
            // The stored activation state changes before the next screen starts.
            ServiceLocator.data.activationState = ActivationState.REGISTER_ACCOUNT
            startActivity( Intent( this, InitialRegisterAccountActivity::class.java))
            // Finishing removes this screen from the back stack, so going back from the
            // registration screen does not return here.
            finish()
        }
    }

    /**
     * Sets up the layout for the activity.
     * Stores the registration button in a variable and registers this activity as its click listener.
     *
     * @param savedInstanceState saved state of the activity, passed on to the superclass
     */
    @Override
    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate( savedInstanceState)
        setContentView( R.layout.welcome_activity)

        /*Initialize the view elements of this activity.*/
        registrationButton = findViewById( R.id.startRegistration)
        registrationButton.setOnClickListener( this)
    }

    /**
     * Informs the application that this activity was paused.
     */
    @Override
    override fun onPause() {
        super.onPause()
        // The application is told only after the superclass has finished its pause handling.
        UMDApplication.onActivityPaused()
    }

    /**
     * Informs the application that this activity was resumed.
     */
    @Override
    override fun onResume() {
        super.onResume()
        // The application is told only after the superclass has finished its resume handling.
        UMDApplication.onActivityResumed()
    }
}
