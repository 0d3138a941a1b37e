/*
 * Builds a navigation drawer with an account-switching header and keeps it current for any
 * activity that extends this base class. initNavDrawer builds the drawer once. It creates one
 * header profile per main or guest account, items that launch other screens, and a sticky footer.
 * It then selects the active account and sets which items are enabled. Later, handleViewMessage
 * reacts to environment state messages by refreshing that enabled state and by showing or hiding
 * the account switch arrow. Every later step uses fields that initNavDrawer assigns, so it must
 * run before any message is handled or back is pressed.
 */
package de.weltalor.umd.layer.app.ui

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.ImageView
import co.zsmb.materialdrawerkt.builders.accountHeader
import co.zsmb.materialdrawerkt.builders.drawer
import co.zsmb.materialdrawerkt.builders.footer
import co.zsmb.materialdrawerkt.draweritems.badgeable.primaryItem
import co.zsmb.materialdrawerkt.draweritems.profile.profile
import co.zsmb.materialdrawerkt.draweritems.sectionHeader
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.core.ServiceLocator as AccountDataProvider
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.layer.app.ui.debug.DebugCountryDetectionActivity
import de.weltalor.umd.layer.app.ui.guests.GuestManagementActivity
import de.weltalor.umd.layer.app.ui.information.InformationActivity
import de.weltalor.umd.layer.app.ui.log.EventLogActivity
import de.weltalor.umd.layer.app.ui.registration.account.RegisterAccountActivity
import de.weltalor.umd.layer.app.ui.settings.SettingsActivity
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.statehandler.EnvironmentStateData
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import kotlin.reflect.KClass

abstract class AbstractNavDrawerActivity : AbstractActivity(), ViewMessageHandler {
    /**
     * These lateinit fields are assigned only inside initNavDrawer. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navDrawer: Drawer
    private lateinit var navDrawerHeader: AccountHeader
    private lateinit var emergencyLogItem: PrimaryDrawerItem
    private lateinit var informationItem: PrimaryDrawerItem
    private lateinit var itemRegisterAccount: PrimaryDrawerItem
    private lateinit var itemGuestAccountManagement: PrimaryDrawerItem
    private lateinit var itemSettings: PrimaryDrawerItem

    /**
     * The accounts offered in the header: every main user and guest account, read anew on each
     * access.
     */
    private val switchableAccounts: List<Account>
        get() = ServiceLocator.instance.accountRepository.let { it.findMainAccounts() + it.findGuestAccounts() }

    /**
     * Returns a drawer click listener that starts the activity for the given class. It returns
     * false, so the click is not reported as consumed.
     */
    private fun buildActivityLauncher(kc: KClass<*>) = { _: View? ->
        startActivity(Intent(this, kc.java))
        false
    }

    /**
     * The switch arrow is hidden when disable is set, or when no account other than the active one
     * exists. For example, if the list holds one account whose sid equals the active sid, the
     * count is 0 and the arrow becomes GONE.
     */
    private fun updateAccountSwitchVisibility(disable: Boolean) {
        val accountSwitch = navDrawerHeader.view.findViewById<ImageView>(R.id.material_drawer_account_header_text_switcher)

        if (switchableAccounts.count { it.sid != AccountDataProvider.data.activeAccountSID } == 0 || disable) {
            accountSwitch.visibility = View.GONE

            // An open selection list is closed here, because the hidden arrow would otherwise
            // leave it showing with no toggle in view.
            if (navDrawerHeader.isSelectionListShown){
                navDrawerHeader.toggleSelectionList(this)
            }
        } else {
            accountSwitch.visibility = View.VISIBLE
        }
    }

    /**
     * Recomputes the enabled flag of the three account-dependent items from the active account's
     * type and the state machine's overall state. Each item must be pushed back into the drawer
     * before the change is shown.
     */
    private fun refreshDrawerItems() {
        val account = ServiceLocator.instance.accountRepository.account
        val mainUser = account.type == AccountType.MAIN_USER

        val stateMachineState = EnvironmentStateMachine.getInstance().overallState
        val internationalPosition =
            EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.INTERNATIONAL_POSITION
            )

        // This is true if any one of the three sensor events matches the overall state.
        val isWaitingForSensor =
            (EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.SENSOR_CONNECTED
            )
                    || EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.SENSOR_REGISTRATION_INITIATED
            )
                    || EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.SENSOR_CONNECTION_ESTABLISHING
            ))

        val updateRequired =
            EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED
            )

        // Registration is only offered at a national position, without sensor activity and without a pending app update
        itemRegisterAccount.withEnabled(!(internationalPosition || isWaitingForSensor) && !updateRequired)
        navDrawer.updateItem(itemRegisterAccount)

        // Guest management and settings are enabled only for the main user account. A guest
        // account sees both disabled.
        itemGuestAccountManagement.withEnabled(mainUser)
        navDrawer.updateItem(itemGuestAccountManagement)

        itemSettings.withEnabled(mainUser)
        // Settings sits in the sticky footer (first entry), which updateItem does not reach
        navDrawer.updateStickyFooterItemAtPosition(itemSettings, 0)
    }

    /**
     * The drawer's toolbar is taken from toolBar at the moment this runs. The header, items and
     * footer are created in builder order, and the lateinit fields are filled in as the builder
     * proceeds.
     */
    protected fun initNavDrawer() {
        navDrawer = drawer {
            toolbar = toolBar
            translucentStatusBar = false
            actionBarDrawerToggleEnabled = false
            widthDp = 250
            actionBarDrawerToggleAnimated = false

            // This is assigned inside the drawer builder. The onProfileChanged callback below
            // reads navDrawer, which is only set once the builder returns, so that callback must
            // not fire during building.
            navDrawerHeader = accountHeader {
                compactStyle = true
                selectionListEnabledForSingleProfile = false
                background = R.color.title_background_color

                // Switching to another profile activates that account and closes the drawer
                onProfileChanged { _, profile, bias ->
                    if (!bias) {
                        ServiceLocator.instance.accountRepository.isAccountActive(applicationContext, profile.identifier)

                        navDrawer.closeDrawer()
                    }
                    // Returning false leaves the header's own profile-change handling in place.
                    false
                }

                val accounts = switchableAccounts

                // With no accounts, the header gets a single disabled placeholder profile that
                // shows the no-valid-account text and carries no identifier.
                if (accounts.isEmpty()) {
                    profile {
                        nameShown = false
                        val accountName = getString(R.string.account_no_valid_account)
                        email = accountName
                        name = ""
                        enabled = false
                    }
                } else {
                    for (accountData in accounts) {
                        profile {
                            identifier = accountData.sid
                            nameShown = true
                            // Account states other than the three listed fall back to the normal
                            // person icon.
                            val icon = when (accountData.state) {
                                AccountState.ACTIVE -> R.drawable.account_person
                                AccountState.IN_REGISTRATION -> R.drawable.in_registration_account_person
                                AccountState.DEACTIVATED -> R.drawable.deactive_account_person
                                else -> R.drawable.account_person
                            }
                            iconRes = icon
                            // A missing license plate shows as an empty name.
                            name = accountData.licensePlate ?: ""
                            val accountTitle = when (accountData.type) {
                                AccountType.MAIN_USER -> getString(R.string.account_management_main_user)
                                AccountType.GUEST -> getString(R.string.account_management_guest_user)
                                else -> getString(R.string.empty)
                            }
                            email = accountTitle
                            enabled = true
                        }
                    }
                }
            }

            sectionHeader(R.string.system) {
                divider = false
            }

            emergencyLogItem = primaryItem(R.string.emergency_log_name) {
                iconRes = R.drawable.ic_action_about
                selectable = false
                onClick(buildActivityLauncher(EventLogActivity::class))
            }

            informationItem = primaryItem(R.string.information_name) {
                iconRes = R.drawable.ic_action_help
                selectable = false
                onClick(buildActivityLauncher(InformationActivity::class))
            }

            sectionHeader(R.string.account)

            itemRegisterAccount = primaryItem(R.string.register_account_name) {
                iconRes = R.drawable.ic_account
                selectable = false
                onClick(buildActivityLauncher(RegisterAccountActivity::class))
            }

            itemGuestAccountManagement = primaryItem(R.string.manage_guests_user_name) {
                iconRes = R.drawable.ic_action_cc_bcc
                selectable = false
                onClick(buildActivityLauncher(GuestManagementActivity::class))
            }

            footer {
                itemSettings = primaryItem(R.string.settings_name) {
                    iconRes = R.drawable.ic_action_settings
                    selectable = false
                    onClick(buildActivityLauncher(SettingsActivity::class))
                }

                // The debug entry is added only when this resource flag is true. It is never kept
                // in a field, so refreshDrawerItems does not touch it. Settings stays at footer
                // index 0 because it is added first.
                if (resources.getBoolean(R.bool.debug_location_screen)) {
                    primaryItem(R.string.debug_name) {
                        iconRes = R.drawable.ic_action_help
                        selectable = false
                        onClick(buildActivityLauncher(DebugCountryDetectionActivity::class))
                    }
                }
            }
        }

        // The active profile is selected only after the header holds every profile, so that its
        // sid can be matched.
        navDrawerHeader.setActiveProfile(AccountDataProvider.data.activeAccountSID)

        refreshDrawerItems()

        // The initial arrow visibility is derived from the current state. The arrow is disabled
        // while a sensor connection is being established or is connected.
        val stateMachineState = EnvironmentStateMachine.getInstance().overallState
        updateAccountSwitchVisibility(
            EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.SENSOR_CONNECTION_ESTABLISHING
            ) || EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.SENSOR_CONNECTED
            )
        )
    }

    /**
     * Switches on the event of EnvironmentStateData messages. Sensor activity hides the account
     * switch, and a disconnect may show it again. Every message then reselects the active profile
     * and refreshes the items at the end, so USER_CHANGED and the position and account cases
     * refresh twice.
     */
    override fun handleViewMessage(rootView: View, message: Message) {
        val msgObj = message.obj

        if (msgObj is EnvironmentStateData) {
            when (msgObj.event) {
                EnvironmentStateEvent.USER_CHANGED -> {
                    navDrawerHeader.setActiveProfile(AccountDataProvider.data.activeAccountSID)
                    refreshDrawerItems()
                }
                EnvironmentStateEvent.NATIONAL_POSITION,
                EnvironmentStateEvent.INTERNATIONAL_POSITION,
                EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE,
                EnvironmentStateEvent.ACCOUNT_DATA_CHANGED_MESSAGE,
                -> {
                    refreshDrawerItems()
                }
                EnvironmentStateEvent.SENSOR_CONNECTION_ESTABLISHING,
                EnvironmentStateEvent.SENSOR_REGISTRATION_INITIATED,
                EnvironmentStateEvent.SENSOR_CONNECTED -> {
                    // Hides the switch while a sensor is starting up, registering or connected,
                    // whatever accounts exist.
                    updateAccountSwitchVisibility(true)
                }
                EnvironmentStateEvent.SENSOR_DISCONNECTED -> {
                    // After a disconnect the arrow returns only if some account other than the
                    // active one exists.
                    updateAccountSwitchVisibility(false)
                }
                else -> {}
            }
        }

        // This runs for every message, including messages whose obj is not EnvironmentStateData.
        navDrawerHeader.setActiveProfile(AccountDataProvider.data.activeAccountSID)
        refreshDrawerItems()
    }

    /**
     * When navDrawer.isDrawerOpen is true, back goes to the drawer; otherwise the normal back handling
     * runs.
     */
    override fun onBackPressed() =
        if (navDrawer.isDrawerOpen) navDrawer.closeDrawer()
        else super.onBackPressed()
}
