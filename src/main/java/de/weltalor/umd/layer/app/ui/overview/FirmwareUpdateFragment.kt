/*
 * Shows the progress of a sensor firmware update. On view creation it obtains a UiUpdateHandler
 * for this fragment and its view, passing in the handler kept from the previous view creation. It
 * stores the new handler and registers it with the EnvironmentStateMachine for
 * SENSOR_FIRMWARE_UPDATE_STATUS events. Those events come back through handleViewMessage as
 * bundles holding a total package count and a current package number, which drive the progress bar
 * and its text.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.UiUpdateHandler
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class FirmwareUpdateFragment : Fragment(), ViewMessageHandler {

    private lateinit var progressBar: MaterialProgressBar
    private lateinit var progressText: TextView

    companion object {
        /**
         * Shared by every instance of this fragment; it holds the handler from the last
         * onCreateView, which is handed to obtain the next time a view is created.
         */
        private var stateHelper: UiUpdateHandler? = null
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.system_state_firmware_update_fragment, container, false)
        val updateHandler = UiUpdateHandler.obtain(this, view, stateHelper)
        updateHandler.setProcessHidden(true);
        stateHelper = updateHandler
        EnvironmentStateMachine.getInstance().addHandler(updateHandler,
                                                         EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STATUS)

        progressBar = view.findViewById(R.id.firmware_progress_bar)
        progressText = view.findViewById(R.id.firmware_progress_information)
        return view
    }

    override fun handleViewMessage(rootView: View, message: Message?) {
        if (message != null) {
            val bundle = message.data
            val packageCount = bundle.getInt("FirmwareAllMessageCount")
            // A count of 0 means no total is known yet, so the bar spins in indeterminate mode
            // instead of showing a fraction.
            if (packageCount == 0) {
                if (!progressBar.isIndeterminate) {
                    progressBar.isIndeterminate = true
                }
            } else {
                if (progressBar.max != packageCount) {
                    progressBar.max = packageCount
                }
                val nextPackageNumber = bundle.getInt("FirmwareCurrentMessage")
                // Taken when the current number reaches the total while the bar is not yet full:
                // the text switches to the finishing message, the bar is filled and set spinning.
                if (progressBar.progress < packageCount && nextPackageNumber >= packageCount) {
                    progressText.setText(R.string.system_state_update_firmware_finishing)
                    progressBar.progress = packageCount
                    progressBar.isIndeterminate = true
                } else {
                    // Float division keeps fractions; for package 3 of 12 this gives 0.25 * 100 =
                    // 25, shown as "25% (Update Paket 3/12 übertragen)".
                    val percentage = ((nextPackageNumber.toFloat() / packageCount) * 100).toInt()
                    val progressTextContent = String.format("%d%% (Update Paket %s/%s übertragen)",
                                                            percentage,
                                                            nextPackageNumber,
                                                            packageCount)
                    progressText.text = progressTextContent
                    // Leaves indeterminate mode, for example after a count of 0 was seen, but only
                    // while packages are still outstanding.
                    if (progressBar.isIndeterminate && nextPackageNumber < packageCount) {
                        progressBar.isIndeterminate = false
                    }
                    progressBar.progress = nextPackageNumber
                }
            }
        }
    }
}
