package de.weltalor.umd.layer.app.ui.guests

import android.view.View

/**
 * The items in the guest list.
 *
 * @param type the list item type: 0 header, 1 main user section,
 * 2 guest user of a main user, 3 main user the current user is a guest user of
 * @param text the displayed text of the list item
 * @param listener the click listener
 * @param accountSid the main user account sid
 * @param guestAccountId the guest account id
 * @param subtitle the subtitle of the list item
 */
class GuestListItem(val type: Int,
                    val text: String,
                    val listener: View.OnClickListener? = null,
                    val accountSid: Long? = null,
                    val guestAccountId: String? = null,
                    val subtitle: String? = null)
