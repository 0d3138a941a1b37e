/*
 * Shows a flat list of GuestListItem rows in a RecyclerView, where each item's integer type picks
 * one of four row layouts and view holders. getItemViewType hands item.type to the RecyclerView,
 * which passes it to onCreateViewHolder to inflate the matching layout. onBindViewHolder then
 * casts the holder by the same number and fills its text and button. The public dataSet is edited
 * in place by its owner, who must call a notify method afterwards. Each button carries its row
 * position as content description so one shared listener can find the item.
 */
package de.weltalor.umd.layer.app.ui.guests

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.weltalor.umd.R

/**
 * The adapter for controlling the [RecyclerView] in
 * [GuestManagementActivity].
 *
 * @param dataSet the list item container
 */
class GuestListAdapter(val dataSet: MutableList<GuestListItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Numbering is 0 header, 1 main user section, 2 guest of a main user, 3 main user the current
     * user is a guest of; any value other than 1 to 3 is drawn as a header by both create and
     * bind.
     */
    override fun getItemViewType(position: Int): Int {
        return dataSet[position].type
    }

    /**
     * The section header.
     *
     * @param view the list item view
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerText: TextView

        init {
            // Looking up child views once per holder keeps the lookup out of every bind of a
            // recycled row.
            headerText = view.findViewById(R.id.header_content)
        }
    }

    /**
     * The main user card.
     *
     * @param view the list item view
     */
    inner class MainUserSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sectionTitle: TextView
        val addButton: ImageView

        init {
            sectionTitle = view.findViewById(R.id.main_user_section)
            addButton = view.findViewById(R.id.main_user_section_add_new_guest_account)
        }
    }

    /**
     * The guest user of a main user.
     *
     * @param view the list item view
     */
    inner class MainUserGuestViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val aliasText: TextView
        val removeButton: ImageView

        init {
            aliasText = view.findViewById(R.id.guest_alias_of_main_user)
            removeButton = view.findViewById(R.id.remove_guest_account_of_main_user)
        }
    }

    /**
     * A main user account the current user is a guest user of.
     *
     * @param view the list item view
     */
    inner class GuestUserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val licensePlateText: TextView
        val removeButton: ImageView

        init {
            licensePlateText = view.findViewById(R.id.guest_user_license_plate)
            removeButton = view.findViewById(R.id.remove_guest_account)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return when (viewType) {
            // Each branch inflates with attachToRoot false because the RecyclerView attaches the
            // row itself.
            1 ->
                MainUserSectionViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.guest_management_item_main_user_section, parent, false)
                )

            2 ->
                MainUserGuestViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.guest_management_item_main_user_guest, parent, false)
                )

            3 ->
                GuestUserViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.guest_management_item_guest_user, parent, false)
                )

            // default case is the header
            else ->
                HeaderViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.guest_management_item_header, parent, false)
                )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet[position]

        // Switching on holder.itemViewType rather than item.type works because the holder was
        // created for the type this position reported; if they differed, the cast would throw
        // ClassCastException.
        when (holder.itemViewType) {
            1 -> {
                (holder as MainUserSectionViewHolder).apply {
                    sectionTitle.text = item.text
                    // Setting the listener on every bind, even when it is null, replaces any
                    // listener left on a recycled view, such as a type 2 placeholder row that has
                    // no listener of its own.
                    addButton.setOnClickListener(item.listener)
                    // The position is stored as text, so row 5 gets "5", which onClick parses back
                    // into an index; since every bind rewrites it, it matches the list only while
                    // no rows move without a rebind.
                    addButton.contentDescription = position.toString()
                }
            }
            2 -> {
                (holder as MainUserGuestViewHolder).apply {
                    aliasText.text = item.text
                    removeButton.setOnClickListener(item.listener)
                    removeButton.contentDescription = position.toString()
                }
            }
            3 -> {
                (holder as GuestUserViewHolder).apply {
                    licensePlateText.text = item.text
                    removeButton.setOnClickListener(item.listener)
                    removeButton.contentDescription = position.toString()
                }
            }
            else -> {
                // default is the header
                (holder as HeaderViewHolder).apply {
                    // Header rows have no button, so the item's listener and ids are ignored here.
                    headerText.text = item.text
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
