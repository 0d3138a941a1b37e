/*
 * Shows the outcome of a guest registration: the alias, license plate, guest account ID and
 * activation code that CreateGuestAccountActivity passes as Intent extras. onCreate sets the
 * layout and toolbar and then calls showGuestDetails, which fills the title, the body and the two
 * code fields. The finish button leads up to the parent screen.
 */
package de.weltalor.umd.layer.app.ui.guests.registration

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NavUtils
import de.weltalor.umd.R
import de.weltalor.umd.layer.app.ui.AbstractActivity

class CreateGuestAccountResultActivity : AbstractActivity(), View.OnClickListener {

    private fun showGuestDetails() {
        val createdGuestFinishButton = findViewById<Button>(R.id.finish_guest_user_registration)
        createdGuestFinishButton.setOnClickListener(this)

        // These keys must match the ones CreateGuestAccountActivity.onSuccess puts; an absent key
        // yields null.
        val guestAlias = intent.getStringExtra("guestAccountAlias")
        val licensePlate = intent.getStringExtra("licensePlate")
        val guestAccountID = intent.getStringExtra("guestAccountID")
        val guestAccountActivationCode = intent.getStringExtra("guestAccountActivationCode")

        val guestUserInfoTitle = getString(R.string.guest_user_registered_context)
        val guestUserInfoText = getString(R.string.guest_user_registered_information)

        val guestUserInfoTitleTextView = findViewById<TextView>(R.id.created_guest_user_title)
        // The title template takes the alias first and then the plate; the body below takes only
        // the alias.
        guestUserInfoTitleTextView.text = String.format(guestUserInfoTitle, guestAlias, licensePlate)

        val guestUserInfoTextView = findViewById<TextView>(R.id.created_guest_user_content)
        guestUserInfoTextView.text = String.format(guestUserInfoText, guestAlias)

        val guestAccountIdTextView = findViewById<TextView>(R.id.guestAccountID)
        guestAccountIdTextView.text = guestAccountID

        val guestAccountActivationCodeTextView = findViewById<TextView>(R.id.guestAccountActivationCode)
        guestAccountActivationCodeTextView.text = guestAccountActivationCode
    }

    override fun onClick(v: View?) {
        when {
            v != null && v.id == R.id.finish_guest_user_registration -> {
                // Goes to the parent activity declared in the manifest and closes this one; the
                // registration form already finished itself.
                NavUtils.navigateUpFromSameTask(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_guest_account_result_activity)
        setupToolbar(true)
        showGuestDetails()
    }
}
