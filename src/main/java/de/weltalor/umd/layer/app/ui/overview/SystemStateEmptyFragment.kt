/*
 * Inflates the empty system-state panel layout and adds no listeners or state.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import de.weltalor.umd.R

class SystemStateEmptyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.system_state_empty_fragment, container, false)
    }

}
