/*
 * Shows the stored emergency events as a vertical list with dividers. onCreate wires a
 * RecyclerView to an adapter that starts with an empty list. Each onResumeHook then clears that
 * list and refills it from the database.
 */
package de.weltalor.umd.layer.app.ui.log

import android.os.Bundle

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.weltalor.umd.R
import de.weltalor.umd.data.db.UmdDbDataAccessHelper
import de.weltalor.umd.layer.app.ui.AbstractActivity

class EventLogActivity : AbstractActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EventLogAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Replaces the adapter's items with the database list and redraws every row. When the helper
     * returns null, the adapter is not updated.
     */
    private fun loadEvents() {
        val events = UmdDbDataAccessHelper.listEmergencyEvents(applicationContext)
        if (events != null) {
            adapter.items = events
            adapter.notifyDataSetChanged()
        }
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.event_log_activity)

        setupToolbar(true)

        layoutManager = LinearLayoutManager(this)
        // The adapter starts empty, so rows appear only once onResumeHook runs loadEvents.
        adapter = EventLogAdapter(this, mutableListOf())

        recyclerView = findViewById(R.id.eventRecyclerListView);

        recyclerView.apply {
            val divider = DividerItemDecoration(this@EventLogActivity, RecyclerView.VERTICAL)
            addItemDecoration(divider)
            layoutManager = this@EventLogActivity.layoutManager
            adapter = this@EventLogActivity.adapter
        }
    }

    @Override
    override fun onResumeHook() {
        adapter.items.clear()
        loadEvents()
    }
}
