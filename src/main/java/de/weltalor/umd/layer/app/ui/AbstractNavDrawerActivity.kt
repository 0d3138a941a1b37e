package de.weltalor.umd.layer.app.ui

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.ImageView
import co.zsmb.materialdrawerkt.b.f
import com.mikepenz.materialdrawer.a
import com.mikepenz.materialdrawer.c_2
import com.mikepenz.materialdrawer.model.h
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.framework.data.provider.account.AccountDataProvider
import de.weltalor.umd.framework.data.repository.locator.ServiceLocator
import de.weltalor.umd.layer.app.ui.debug.DebugCountryDetectionActivity
import de.weltalor.umd.layer.app.ui.guests.GuestManagementActivity
import de.weltalor.umd.layer.app.ui.information.InformationActivity
import de.weltalor.umd.layer.app.ui.log.EventLogActivity
import de.weltalor.umd.layer.app.ui.registration.account.RegisterAccountActivity
import de.weltalor.umd.layer.app.ui.settings.SettingsActivity
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.statehandler.EnvironmentStateData
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import kotlin.reflect.KClass

abstract class AbstractNavDrawerActivity : AbstractActivity(), ViewMessageHandler {
    private lateinit var navDrawer: c_2
    private lateinit var navDrawerHeader: a
    private lateinit var emergencyLogItem: h
    private lateinit var informationItem: h
    private lateinit var itemRegisterAccount: h
    private lateinit var itemGuestAccountManagement: h
    private lateinit var itemSettings: h

    /**
     * Each click starts a new Intent for the given class. The listener always returns false.
     */
    private fun buildActivityLauncher(kc: KClass<*>) = { _: View ->
        startActivity(Intent(this, kc.java))
        false
    }

    /**
     * The switch is hidden when there is no account to switch to or when the caller disables it.
     * Only the visible branch needs a non-zero count.
     */
    private fun updateAccountSwitchVisibility(disable: Boolean) {
        val accountSwitch = navDrawerHeader.b().findViewById<ImageView>(R.id.material_drawer_account_header_text_switcher)

        if (AccountDataProvider.getData().accountSwitch.count == 0 || disable) {
            accountSwitch.visibility = View.GONE

            if (navDrawerHeader.c()){
                navDrawerHeader.h(this)
            }
        } else {
            accountSwitch.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the current overall state each time, so it can be called repeatedly after any state
     * change.
     */
    private fun refreshDrawerItems() {
        val account = ServiceLocator.getInstance().account
        val mainUser = account.isMainUser

        val stateMachineState = EnvironmentStateMachine.getInstance().overallState
        val internationalPosition =
            EnvironmentStateEvent.matches(
                stateMachineState,
                EnvironmentStateEvent.INTERNATIONAL_POSITION
            )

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
        itemRegisterAccount.x(!(internationalPosition || isWaitingForSensor) && !updateRequired)
        navDrawer.y(itemRegisterAccount)

        // Guest management and settings depend only on whether the account is the main user, not
        // on position or sensor state.
        itemGuestAccountManagement.x(mainUser)
        navDrawer.y(itemGuestAccountManagement)

        itemSettings.x(mainUser)
        navDrawer.y(itemSettings)
    }

    /**
     * navDrawer and navDrawerHeader are assigned inside the builder. The profile listener only
     * reads navDrawer when it fires, after the builder has returned.
     */
    protected fun initNavDrawer() {
        navDrawer = f.a(this) {
            h(toolbar)
            i(false)
            g(false)
            j(250)
            f(false)

            navDrawerHeader = co.zsmb.materialdrawerkt.b.c_2.a(this) {
                e(true)
                f(false)
                d(R.color.title_background_color)

                // Switching to another profile activates that account and closes the drawer
                c { _, profile, bias ->
                    if (!bias) {
                        ServiceLocator.getInstance().isAccountActive(applicationContext, profile.h())

                        navDrawer.a()
                    }
                    false
                }

                // With no accounts, one placeholder profile is added instead, so the header never
                // starts empty.
                val accounts = AccountDataProvider.getData().accountSwitch.accounts

                if (accounts.isEmpty()) {
                    co.zsmb.materialdrawerkt.c.e.b_2.b(
                        this
                    ) {
                        k(false)
                        val accountName = getString(R.string.account_no_valid_account)
                        h(accountName)
                        j("")
                        e(false)
                    }
                } else {
                    for (accountData in accounts) {
                        co.zsmb.materialdrawerkt.c.e.b_2.b(
                            this
                        ) {
                            f(accountData.id)
                            k(true)
                            // States not listed fall back to the default person icon.
                            val icon = when (accountData.state) {
                                AccountState.ACTIVE -> R.drawable.account_person
                                AccountState.IN_REGISTRATION -> R.drawable.in_registration_account_person
                                AccountState.DEACTIVATED -> R.drawable.deactive_account_person
                                else -> R.drawable.account_person
                            }
                            i(icon)
                            // A null name is shown as an empty string.
                            j(accountData.name ?: "")
                            // Account types other than main user and guest get an empty title.
                            val accountTitle = when (accountData.type) {
                                AccountType.MAIN_USER -> getString(R.string.account_management_main_user)
                                AccountType.GUEST -> getString(R.string.account_management_guest_user)
                                else -> getString(R.string.empty)
                            }
                            h(accountTitle)
                            e(true)
                        }
                    }
                }
            }

            co.zsmb.materialdrawerkt.c.b_2.a(this, R.string.system) {
                h(false)
            }

            emergencyLogItem = co.zsmb.materialdrawerkt.c.c.c_2.b(this, R.string.emergency_log_name) {
                h(R.drawable.ic_action_about)
                g(false)
                d(buildActivityLauncher(EventLogActivity::class))
            }

            informationItem = co.zsmb.materialdrawerkt.c.c.c_2.b(this, R.string.information_name) {
                h(R.drawable.ic_action_help)
                g(false)
                d(buildActivityLauncher(InformationActivity::class))
            }

            co.zsmb.materialdrawerkt.c.b_2.b(this, R.string.account)

            itemRegisterAccount = co.zsmb.materialdrawerkt.c.c.c_2.b(this, R.string.register_account_name) {
                h(R.drawable.ic_account)
                g(false)
                d(buildActivityLauncher(RegisterAccountActivity::class))
            }

            itemGuestAccountManagement = co.zsmb.materialdrawerkt.c.c.c_2.b(this, R.string.manage_guests_user_name) {
                h(R.drawable.ic_action_cc_bcc)
                g(false)
                d(buildActivityLauncher(GuestManagementActivity::class))
            }

            co.zsmb.materialdrawerkt.b.h.a(this) {
                itemSettings = co.zsmb.materialdrawerkt.c.c.c_2.b(this, R.string.settings_name) {
                    h(R.drawable.ic_action_settings)
                    g(false)
                    d(buildActivityLauncher(SettingsActivity::class))
                }

                // The debug entry is added only when this resource flag is true. It has no field,
                // so refreshDrawerItems never changes it.
                if (resources.getBoolean(R.bool.debug_location_screen)) {
                    co.zsmb.materialdrawerkt.c.c.c_2.b(this, R.string.debug_name) {
                        h(R.drawable.ic_action_help)
                        g(false)
                        d(buildActivityLauncher(DebugCountryDetectionActivity::class))
                    }
                }
            }
        }

        // Runs only after the builder has returned, because it needs both navDrawer and
        // navDrawerHeader assigned.
        navDrawerHeader.d(AccountDataProvider.getData().activeProfile)

        refreshDrawerItems()

        // At start-up only SENSOR_CONNECTION_ESTABLISHING and SENSOR_CONNECTED disable the switch.
        // SENSOR_REGISTRATION_INITIATED disables it only when it later arrives as a message.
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
     * Every message, whatever its obj or event, ends by re-applying the active profile to the
     * header and refreshing the drawer items. So a USER_CHANGED message runs that pair twice. This
     * uses the lateinit fields, so initNavDrawer must have run before any message arrives, or an
     * UninitializedPropertyAccessException is thrown.
     */
    override fun handleViewMessage(rootView: View, message: Message) {
        val msgObj = message.obj

        if (msgObj is EnvironmentStateData) {
            when (msgObj.event) {
                EnvironmentStateEvent.USER_CHANGED -> {
                    navDrawerHeader.d(AccountDataProvider.getData().activeProfile)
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
                    // Any sensor activity hides the account switch, whatever the number of
                    // switchable accounts.
                    updateAccountSwitchVisibility(true)
                }
                EnvironmentStateEvent.SENSOR_DISCONNECTED -> {
                    // After a disconnect the switch shows again only if at least one switchable
                    // account exists.
                    updateAccountSwitchVisibility(false)
                }
            }
        }

        navDrawerHeader.d(AccountDataProvider.getData().activeProfile)
        refreshDrawerItems()
    }

    /**
     * When navDrawer.m() is true, back goes to the drawer; otherwise the normal back handling
     * runs.
     */
    override fun onBackPressed() =
        if (navDrawer.m()) navDrawer.a()
        else super.onBackPressed()
}
