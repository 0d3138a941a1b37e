/*
 * Shows a list of emergency events as rows with a date, a time and a location line, and opens a
 * detail screen when a row is tapped. onCreateViewHolder inflates rows whose holders report clicks
 * back to onItemClick. onBindViewHolder formats the event date and hands the location line to
 * bindLocation. When an event has no stored address, bindLocation registers a UiUpdateHandler for
 * LOCATION_ADDRESS_UPDATE and queues an AddressLookupTask. That task geocodes the coordinates,
 * saves the address and fires the event, after which handleViewMessage redraws every row.
 */
package de.weltalor.umd.layer.app.ui.log

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.AndroidHelper
import de.weltalor.umd.activity.helper.TaskExecutor
import de.weltalor.umd.activity.helper.UiUpdateHandler
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.data.db.UmdDbAdapter
import de.weltalor.umd.data.db.event.LocationData
import de.weltalor.umd.env.AbstractLocationGuardian
import de.weltalor.umd.env.platform.AddressLookup
import de.weltalor.umd.env.platform.GeocoderImpl
import de.weltalor.umd.layer.app.ui.validation.ItemClickListener
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import de.weltalor.umd.util.Logger
import de.weltalor.umd.vo.EmergencyEventDataVO
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adapter for event logging.
 *
 */
class EventLogAdapter(private val activity: Activity, dataSet: MutableList<EmergencyEventDataVO>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ViewMessageHandler, ItemClickListener {
    /**
     * Holds the same list object the caller passed in, not a copy, so later changes by the caller
     * show after the next notify.
     */
    var items: MutableList<EmergencyEventDataVO>
    private val timeFormat: SimpleDateFormat
    private var dateFormat: SimpleDateFormat
    private val geocoder: AddressLookup

    init {
        items = dataSet
        timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // One lookup instance is shared by every AddressLookupTask this adapter queues.
        geocoder = GeocoderImpl(activity.applicationContext)
    }

    private fun bindLocation(rootView: View, eventData: EmergencyEventDataVO?) {
        if (eventData != null) {
            val locationView = rootView as TextView
            val ic_event = EventLogDetailActivity.eventIconRes(eventData)
            // -1 means the event has no icon, so the drawables are left untouched.
            if (ic_event != -1) {
                AndroidHelper.setDrawablesWithBounds(locationView, ic_event, 0, 0, 0)
            }
            val text = activity.getString(R.string.event_location)
            val msg = activity.resources.getString(R.string.unknown_address)
            // The placeholder is set first so a reused row never keeps another event's address
            // while a lookup is pending.
            locationView.text = String.format(text, msg)
            // if the eventData object already contains a valid address return it.
            val locationDataVO = eventData.locationData
            if (locationDataVO != null) {
                val address = locationDataVO.addressString
                // A non-empty stored address is shown directly and no lookup is started.
                if (!address.isNullOrEmpty()) {
                    locationView.text = String.format(text, address)
                } else {
                    // do the address lookup and update the view
// create handler which updates the UI
                    val uiUpdateHandler = UiUpdateHandler.Builder()
                            .setLooper(Looper.getMainLooper())
                            .setView(rootView)
                            .setListener(this)
                            .build()
                    // The handler is registered on each bind of a row without an address, so
                    // rebinding the same row registers another handler.
                    EnvironmentStateMachine.getInstance().addHandler(uiUpdateHandler, EnvironmentStateEvent.LOCATION_ADDRESS_UPDATE)
                    // The state machine holds handlers weakly, so the row keeps its handler alive.
                    rootView.tag = uiUpdateHandler
                    val task = AddressLookupTask(this.activity.applicationContext, locationDataVO)
                    // The view is not updated here; the new text arrives only through the state
                    // machine event and the handler registered above.
                    TaskExecutor.getInstance().execute(task)
                }
            }
        }
    }

    override fun onItemClick(view: View, position: Int) {
        val intent = Intent(this.activity, EventLogDetailActivity::class.java)
        // The detail activity must read the same extra key, and the cast throws if the item is not
        // Parcelable.
        intent.putExtra("eventDetailsData", items[position] as Parcelable)
        this.activity.startActivity(intent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * rootView and msg are ignored. The task wrote addressString into the same LocationData object
     * the row holds, so rebinding now takes the stored-address branch.
     */
    override fun handleViewMessage(rootView: View, msg: Message) {
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val eventData = items[position]
        // Safe only because onCreateViewHolder creates nothing but EventLogViewHolder.
        val vh = holder as EventLogViewHolder
        vh.dateView.text = dateFormat.format(eventData.eventDate)
        vh.timeView.text = timeFormat.format(eventData.eventDate)
        bindLocation(vh.locationView, eventData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val msg = parent.context.getString(R.string.unknown_address)
        val view = LayoutInflater.from(parent.context).inflate(R.layout.event_log_item, parent, false)
        // The adapter itself is passed as the holder's click listener, which routes taps to
        // onItemClick.
        return EventLogViewHolder(view, this)
    }

    /**
     * A simple ViewHolder with a clickListener.
     *
     */
    inner class EventLogViewHolder(itemView: View, private val clickListener: ItemClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val dateView: TextView
        val timeView: TextView
        val locationView: TextView

        override fun onClick(view: View?) {
            if (view != null) {
                // Forwards the holder's current adapter position, which onItemClick uses directly
                // as an index into items.
                clickListener.onItemClick(view, this.adapterPosition)
            }
        }

        init {
            dateView = itemView.findViewById(R.id.event_date)
            timeView = itemView.findViewById(R.id.event_time)
            locationView = itemView.findViewById(R.id.event_location) as TextView
            val logItemLayout = itemView.findViewById<LinearLayout>(R.id.eventLogEntryLayout)
            // Only the inner entry layout takes clicks, not the whole item view.
            logItemLayout.setOnClickListener(this)
        }
    }

    private inner class AddressLookupTask(private val context: android.content.Context, private val locationData: LocationData) : Runnable {
        override fun run() {
            try {
                val sMyAddress = resolveAddress(this.locationData)
                if (!sMyAddress.isNullOrEmpty()) {
                    // Mutates the shared LocationData first, so the database update and the later
                    // rebind both see the new address.
                    locationData.addressString = sMyAddress
                    val dba = UmdDbAdapter.getInstance(context)!!
                    dba.getLocationDataAccess().update(locationData)
                    val myData = Bundle()
                    myData.putString("LocationAddressUpdate", sMyAddress)
                    // The address travels in the bundle under this key, but the adapter's handler
                    // re-reads it from the updated object rather than the bundle.
                    EnvironmentStateMachine.getInstance().processEvent(context, myData, EnvironmentStateEvent.LOCATION_ADDRESS_UPDATE)
                }
            } catch (e: Exception) {
                // Any failure, including a missing database instance, is only logged, and the row
                // keeps the placeholder text.
                Logger.errorWithThrowable("EventLogAdapter", e.message, e)
            }
        }

        private fun resolveAddress(location: LocationData?): String? {
            var mygeo: Address? = null
            var result: String? = null
            if (location != null) {
                try {
                    // Asks for at most one match. A null latitude or longitude throws here, is
                    // caught below, and yields a null result.
                    val addresses = geocoder.findAddresses(location.latitude!!, location.longitude!!, 1)
                    if (addresses != null && addresses.size > 0) {
                        mygeo = addresses[0] as Address
                    }
                    // When no match is found, null is passed to formatAddress.
                    result = AbstractLocationGuardian.formatAddress(mygeo)
                } catch (ce: Exception) {
                    Logger.warnWithThrowable("EventLogAdapter", ce.message, ce)
                }
            }
            return result
        }
    }
}
