/*
 * Shows a system-state panel whose status text, when tapped, asks the shared bluetooth service to
 * enable bluetooth; the fragment itself handles the click.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator

class BluetoothEnableFragment : Fragment(), View.OnClickListener {

    override fun onClick(v: View) {
        // The listener is set only on this view, so the id check guards against reuse on other
        // views.
        if (R.id.system_state_text == v.id) {
            ServiceLocator.bluetoothService.enableBluetooth()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.system_state_enable_bluetooth_fragment,
                container, false)

        val statusText = view.findViewById<TextView>(R.id.system_state_text)
        statusText.setOnClickListener(this)

        return view
    }

}
