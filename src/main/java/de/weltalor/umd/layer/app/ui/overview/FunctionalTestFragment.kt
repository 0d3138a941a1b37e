/*
 * Shows the functional test entry on the system state screen. The fragment is the click listener
 * for its status text, and a tap on that text opens FunctionTestStartActivity.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.weltalor.umd.R
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity

class FunctionalTestFragment : Fragment(), View.OnClickListener{
    override fun onClick(v: View) {
        // Checks the id so that only the status text starts the activity.
        if (R.id.system_state_text == v.id) {
            startActivity(Intent(context, FunctionTestStartActivity::class.java))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.system_state_functional_test_fragment, container, false)
        val functionaltestText = v.findViewById<TextView>(R.id.system_state_text)
        functionaltestText.setOnClickListener(this)
        return v
    }
}
