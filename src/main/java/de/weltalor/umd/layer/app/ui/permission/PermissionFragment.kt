/*
 * Inflates whichever layout id it receives under the "layoutID" argument, letting
 * PermissionActivity show the granted or not-granted layouts with one fragment class.
 */
package de.weltalor.umd.layer.app.ui.permission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class PermissionFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // If no arguments were set, this fails at once instead of inflating a default layout.
        val arg = arguments ?: throw RuntimeException("Bundle in PermissionFragment is null!")
        return inflater.inflate(arg.getInt("layoutID"), container, false)
    }
}
