/*
 * Builds the guest account management screen from the account repository and rebuilds the list on
 * every resume. The list shows the user's own vehicles, each followed by its guest users, then the
 * main accounts the user is a guest of. The activity is the click listener for every button row.
 * onClick reads the row position from the button's content description, looks the item up, and
 * starts either the create or the delete guest activity with the item's ids as extras. The
 * lateinit fields set in onCreate must exist before onResumeHook touches the adapter.
 */
package de.weltalor.umd.layer.app.ui.guests

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator as DatabaseProvider
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.guests.registration.CreateGuestAccountActivity
import de.weltalor.umd.layer.app.ui.guests.registration.DeleteGuestAccountActivity

/**
 * Manage the guest accounts.
 *
 * 1. View all guest users of self (the main user)
 * 2. Add new guest user.
 * 3. Remove guest user.
 *
 * View all main users you are a guest user of respectively remove
 * yourself as guest user.
 *
 * @see CreateGuestAccountActivity
 * @see DeleteGuestAccountActivity
 */
class GuestManagementActivity : AbstractActivity(), View.OnClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GuestListAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guest_management_activity)

        setupToolbar(true)

        // create recycler view
        layoutManager = LinearLayoutManager(this)
        // This one empty list stays the adapter's list for the activity's lifetime, and refreshes
        // mutate it in place.
        adapter = GuestListAdapter(ArrayList())
        recyclerView = findViewById<RecyclerView>(R.id.guestManagementRecyclerView).apply {
            // The qualified this is needed because inside apply the bare names resolve to the
            // RecyclerView's own layoutManager and adapter properties.
            layoutManager = this@GuestManagementActivity.layoutManager
            adapter = this@GuestManagementActivity.adapter
        }
    }

    /**
     * Clearing first keeps each resume from appending a second copy of every row.
     */
    override fun onResumeHook() {
        // refresh the list view items
        adapter.dataSet.clear()
        refreshItems()
    }

    private fun refreshItems() {
        // The order of the two calls fixes the row positions that onClick later uses as indices
        // into this same list.
        val dataSet = adapter.dataSet
        // fetch guest users
        addMyGuestUserItems(dataSet)

        // fetch main users
        addGuestOfItems(dataSet)

        // notify adapter
        adapter.notifyDataSetChanged()
    }

    private fun addMyGuestUserItems(dataSet: MutableList<GuestListItem>) {
        val repository = ServiceLocator.instance.accountRepository
        val list = repository.findMainAccounts()

        // With no main accounts, the whole section, header included, is left out.
        if (list.isNotEmpty()) {
            // add h1 header
            val headerTitle = getString(R.string.manage_guest_user_my_guest_user_title)
            dataSet.add(GuestListItem(0, headerTitle))

            // prepare strings
            val template = getString(R.string.manage_guest_user_guest_user_for_vehicle)
            val noGuestTemplate = getString(R.string.manage_guest_user_no_guest_users)

            // add each vehicle followed by its guest users
            for (item in list) {
                val vehicle = String.format(template, item.licensePlate)
                // add vehicle card with add button
                val accountSid = item.sid
                val alias = item.licensePlate
                // The plate is also kept as subtitle so the limit message in onClick can name the
                // vehicle.
                val cardItem = GuestListItem(1, vehicle, this, accountSid, subtitle = alias)
                dataSet.add(cardItem)

                // find guest users
                val guestAccounts = repository.findGuestAccountsByMainSid(item.sid)
                if (guestAccounts.isNotEmpty()) {
                    // add remove button to each guest
                    for (guestAccount in guestAccounts) {
                        // The item keeps the main account sid and the guest's account id, which
                        // are the extras the delete activity receives; a null alias throws here.
                        val guestItem = GuestListItem(2, guestAccount.alias!!, this, item.sid, guestAccount.accountId)
                        dataSet.add(guestItem)
                    }
                } else {
                    // no guest users found
                    dataSet.add(GuestListItem(2, noGuestTemplate))
                }
            }
        }
    }

    private fun addGuestOfItems(dataSet: MutableList<GuestListItem>) {
        val repository = ServiceLocator.instance.accountRepository
        val list = repository.findGuestAccounts()

        if (list.isNotEmpty()) {
            // add h1 header
            val headerTitle = getString(R.string.manage_guest_user_i_am_guest_user_title)
            dataSet.add(GuestListItem(0, headerTitle))

            // add main users
            for (item in list) {
                // A null license plate on any guest account throws NullPointerException and aborts
                // the refresh.
                dataSet.add(
                    GuestListItem(
                        3,
                        item.licensePlate!!,
                        this,
                        item.sid,
                        item.accountId
                    )
                )
            }
        }
    }

    override fun onClick(view: View?) {
        if (view != null) {
            // Any clicked view is assumed to be an ImageView whose content description is a row
            // index, so "3" selects dataSet[3].
            val position = (view as ImageView).contentDescription.toString().toInt()
            val guestListItem = adapter.dataSet[position]

            // Type 1 leads to creation, and the other types reach the delete branch; header rows
            // never get here because they carry no listener.
            val intent = if (guestListItem.type == 1) {
                // save only four guest accounts
                val accountDao = DatabaseProvider.data.accountDao
                val accountCount = accountDao.countSubAccountsByMainSid(guestListItem.accountSid!!)
                // A main account that already has 4 guest accounts gets an info dialog and no
                // activity; with 3, creating the fourth is allowed.
                if (accountCount >= 4) {
                    val limitMessage = String.format(getString(R.string.manage_guest_user_create_guest_user_max), guestListItem.subtitle)
                    ServiceLocator.instance.dialogProvider.showInfoDialog(this, limitMessage)
                    return
                }
                // create guest account
                Intent(this, CreateGuestAccountActivity::class.java)
            } else {
                // delete guest account
                Intent(this, DeleteGuestAccountActivity::class.java)
            }

            // For a section row guestAccountId is null, so only the main account sid carries data.
            intent.putExtra("accountSID", guestListItem.accountSid)
            intent.putExtra("guestAccountID", guestListItem.guestAccountId)
            startActivity(intent)
        }
    }
}
