/*
 * Shows the sensor registration layout of the system state screen, with no behaviour of its own.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import de.weltalor.umd.R

class SensorRegistrationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.system_state_sensor_registration_fragment, container, false)
    }
}
