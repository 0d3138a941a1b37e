/*
 * Displays one emergency event passed in the launching intent. The screen shows its vehicle
 * description, date, activation mode and icon, address, coordinates, accuracy and location time,
 * plus a marker on a hybrid map. onCreate inflates the layout and then reads the intent. That step
 * stores the event, requests the map asynchronously and fills each text view. onMapReady later
 * centres the map on the event, and handleViewMessage can replace the address text afterwards.
 */
package de.weltalor.umd.layer.app.ui.log

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MarkerOptions

import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.AndroidHelper
import de.weltalor.umd.activity.helper.DateFormats
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.data.db.event.CorrelationEntry
import de.weltalor.umd.data.db.event.LocationData
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.util.EventActivation
import de.weltalor.umd.layer.model.database.emergency.EventType
import de.weltalor.umd.util.Logger
import de.weltalor.umd.vo.EmergencyEventDataVO

import java.text.DecimalFormat
import java.util.Date

class EventLogDetailActivity : AbstractActivity(), ViewMessageHandler, OnMapReadyCallback {
    private lateinit var googleMap: GoogleMap
    /**
     * Set by readIntentData before any show method or the map callback reads it. If the intent
     * carries no event, it stays uninitialised.
     */
    private lateinit var eventData: EmergencyEventDataVO

    /**
     * Formats the latitude with at most five decimals and inserts it into a string resource; for
     * example, 52.5200066 becomes 52.52001 and 52.52 stays 52.52. Nothing is written when the
     * location or its latitude is null.
     */
    private fun showLatitude(mainLocation: LocationData?) {
        mainLocation?.latitude?.let {
            findViewById<TextView>(R.id.event_location_longitude)?.let {
                val latitude = mainLocation.latitude?.let {
                    DecimalFormat("#.#####").format(it)
                } ?: run { "" }

                it.text = String.format(resources.getString(R.string.event_details_latitude), latitude)
            }
        }
    }

    private fun showAddress(mainLocation: LocationData?) {
        val addressString = mainLocation?.addressString
        // A null address and an empty address both fall back to the unknown-address resource.
        val addressText = if ((addressString?.isNotEmpty() == true)) {
            addressString
        } else {
            resources.getString(R.string.unknown_address)
        }
        setAddressText(addressText)
    }

    /**
     * locationDate is read as epoch milliseconds. It is rendered as date and time joined by " - "
     * before going into the resource string.
     */
    private fun showLocationTime(mainLocation: LocationData?) {
        mainLocation?.locationDate?.let {
            findViewById<TextView>(R.id.location_time)?.let { textView ->
                val date = Date(it)
                val location = String.format(
                    "%s - %s",
                    DateFormats.formatDate(date),
                    DateFormats.formatTime(date)
                )
                textView.text = String.format(
                    resources.getString(R.string.event_details_location_time), location
                )
            }
        }
    }

    /**
     * Applies the same five-decimal formatting as showLatitude to the longitude.
     */
    private fun showLongitude(mainLocation: LocationData?) {
        mainLocation?.longitude?.let {
            findViewById<TextView>(R.id.event_location_latitude)?.let {
                val longitude = mainLocation.longitude?.let {
                    DecimalFormat("#.#####").format(mainLocation.longitude)
                } ?: run { "" }

                it.text = String.format(resources.getString(R.string.event_details_longitude), longitude)
            }
        }
    }

    private fun setAddressText(addressText: String) {
        findViewById<TextView>(R.id.event_location)?.let {
            it.text = addressText
        }
    }

    private fun showActivation() {
        findViewById<TextView>(R.id.event_activation)?.let {
            // Only AUTOMATIC gets the automatic text; every other value reads as manual.
            var activationText = when(eventData.eventActivation) {
                EventActivation.AUTOMATIC -> resources.getString(R.string.event_details_automatic_activation)
                else -> resources.getString(R.string.event_details_manual_activiation)
            }

            // A cancelled event keeps its activation text, wrapped inside the cancelled resource.
            if (eventData.isCancelled) {
                activationText = String.format(
                    resources.getString(R.string.event_details_cancelled), activationText
                )
            }

            it.text = activationText

            val iconRes = eventIconRes(eventData)
            AndroidHelper.setDrawablesWithBounds(it, iconRes, 0, 0, 0)
        }
    }

    private fun showEventDate() {
        findViewById<TextView>(R.id.event_date)?.let {
            try {
                // A null eventDate yields a null Date here. Any exception thrown while formatting
                // is logged, and the view keeps its layout text.
                val date = eventData.eventDate?.let {
                    Date(it)
                }

                val dateString = String.format(
                    "%s - %s",
                    DateFormats.formatDate(date),
                    DateFormats.formatTime(date)
                )

                it.text = dateString
            } catch (ex: Exception) {
                Logger.errorWithThrowable(
                    EventLogDetailActivity::class.simpleName,
                    ex.message, ex
                )
            }
        }
    }

    private fun showVehicleMark() {
        findViewById<TextView>(R.id.event_details_for)?.let {
            val vehicleRegistrationMark = eventData.description.let { description ->

                if (description.isNullOrEmpty()) {
                    resources.getString(R.string.event_details_unknown_vehicle_registration_mark)
                } else {
                    description
                }
            }

            // The view's current layout text serves as the format pattern, so running this twice
            // on one view would format an already filled string.
            it.text = String.format(it.text.toString(), vehicleRegistrationMark)
        }
    }

    /**
     * Zooms to level 19 on the event's coordinates and adds one marker. Returns false without
     * touching the map when latLng is null.
     */
    private fun showEventOnMap(): Boolean {
        eventData.latLng?.let {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 19F))
            val markerOptions = MarkerOptions().position(it)
            googleMap.addMarker(markerOptions)
            return true
        }

        return false
    }

    private fun initMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // getMapAsync returns at once; onMapReady runs later, after eventData has already been
        // set.
        mapFragment.getMapAsync(this)
    }

    private fun readIntentData() {
        this.intent?.let {
            // Without this extra, nothing is shown and the map is never requested.
            val data: EmergencyEventDataVO? = it.getParcelableExtra("eventDetailsData")

            data?.let {
                eventData = it
                val mainLocation = it.locationData
                initMap()
                showVehicleMark()
                showEventDate()
                showActivation()
                showAddress(mainLocation)
                showLongitude(mainLocation)
                showLatitude(mainLocation)
                showAccuracy(mainLocation)
                showLocationTime(mainLocation)
            }
        }
    }

    /**
     * Accuracy uses the same five-decimal pattern; for example, 12.0 is shown as 12.
     */
    private fun showAccuracy(mainLocation: LocationData?) {
        mainLocation?.accuracy?.let {
            findViewById<TextView>(R.id.event_accuracy)?.let { textView ->
                val accurcay = DecimalFormat("#.#####").format(it)
                textView.text = String.format(
                    resources.getString(R.string.event_details_accuracy),
                    accurcay
                )
            }
        }
    }

    /**
     * Acts only for a TextView root and a message carrying a LocationAddressUpdate string, which
     * then replaces the address. Failures are logged as warnings rather than thrown.
     */
    override fun handleViewMessage(rootView: View, message: Message?) {
        if (message == null) {
            return
        }

        if (rootView is TextView) {
            val data = message.data
            val addressString = data.getString("LocationAddressUpdate")
            addressString?.let {
                try {
                    setAddressText(it)
                } catch (ex: Exception) {
                    Logger.warnWithThrowable(
                        EventLogDetailActivity::class.simpleName,
                        ex.message, ex
                    )
                }
            }
        }
    }

    companion object {
        // Icon for the event's state; -1 when there is no event.
        fun eventIconRes(eventData: CorrelationEntry?): Int {
            eventData?.let {
                // Cancellation takes precedence over type, so a cancelled breakdown still gets the
                // cancel icon.
                if (it.isCancelled == true) {
                    return  R.drawable.ic_action_cancel
                }

                return when(it.eventType) {
                    EventType.BREAKDOWN -> R.drawable.ic_action_warning
                    else -> R.drawable.ic_action_flash_on
                }
            }

            return -1
        }
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.event_log_detail_activity)

        setupToolbar(true)

        // Must follow setContentView, since every show method looks up views in the inflated
        // layout.
        readIntentData()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Stored before showEventOnMap runs, because that method reads this field.
        this.googleMap = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

        showEventOnMap()
    }
}
