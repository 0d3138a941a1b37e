/*
 * Runs the overview screen: a state text, an emergency call button, an accident help button, and a
 * frame whose fragment shows the system state, all refreshed from the environment state machine.
 * In onCreate a UiUpdateHandler is obtained and registered for all UI environment states. Each
 * message it delivers reaches handleViewMessage, which reads the overall state and runs
 * updateState; onResumeHook does the same with the machine's current overall state. updateState
 * sets the text, the button activity and labels, then swaps the information fragment, while
 * onClick routes taps to the state screen, the emergency call or the accident help flow.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.AndroidHelper
import de.weltalor.umd.activity.helper.AppInitializer
import de.weltalor.umd.activity.helper.ActivityHelper
import de.weltalor.umd.activity.helper.UiUpdateHandler
import de.weltalor.umd.account.AccountManager
import de.weltalor.umd.data.db.UmdDbDataAccessHelper
import de.weltalor.umd.emergency.EmergencyCallScheduler
import de.weltalor.umd.env.country.CountryIdentifier
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.layer.app.UMDApplication
import de.weltalor.umd.layer.app.ui.AbstractNavDrawerActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import de.weltalor.umd.statehandler.EnvironmentStateType
import de.weltalor.umd.util.EventActivation
import de.weltalor.umd.layer.model.database.emergency.EventType
import de.weltalor.umd.util.UserAccountStatus
import de.weltalor.umd.vo.EmergencyEventDataVO

class OverviewActivity : AbstractNavDrawerActivity(), View.OnClickListener
{
  // stateListener lives in the companion so that a new activity instance passes the previous
  // handler into UiUpdateHandler.obtain, and onDestroy removes whichever handler is stored there.
  companion object
  {
    /**
     * The UiUpdateHandler for this activity.
     */
    private var stateListener: UiUpdateHandler? = null
  }

  // The passed overallState drives only the button labels and the accident button check; the text
  // and button activity follow the current state type, and createStateFragment reads the overall
  // state from the state machine itself.
  private fun updateState(overallState: Long)
  {
    val state = EnvironmentStateMachine.getCurrentState()
    updateStateText(state)
    updateButtons(overallState, state)
    showSystemInformation()
  }

  private fun updateButtons(overAllState: Long, currentState: EnvironmentStateType)
  {
    // The buttons are inactive in the three deactivated or inactive state types and active in
    // every other type, before the international checks below may switch the accident button off
    // again.
    if (currentState == EnvironmentStateType.DEACTIVATED || currentState == EnvironmentStateType.INACTIVE
        || currentState == EnvironmentStateType.DEACTIVATED_NEW_APP_VERSION)
    {
      this.emergencyCallButton.setInactive(this.applicationContext)
      this.accidentHelpButton.setInactive(this.applicationContext)
    }
    else
    {
      this.emergencyCallButton.setActive(this.applicationContext)
      this.accidentHelpButton.setActive(this.applicationContext)
    }

    // At an international position the emergency button shows the international number instead of
    // the aid label.
    if (EnvironmentStateEvent.matches(overAllState, EnvironmentStateEvent.INTERNATIONAL_POSITION))
    {
      val label = this.getText(R.string.emergency_international_call_number)
      this.emergencyCallButton.setLabel(label)

      val countryIdentifier = CountryIdentifier.getInstance()
      val countryIsSupported = countryIdentifier.hasCountryState()
      val accidentHelpMessage = this.resources.getString(
          R.string.international_call_number_unsupported_foreign_countries)
      val accidentInternationalCallNumberExists = !accidentHelpMessage.isEmpty()
      // Example: hasCountryState is false and the unsupported-countries string is "", so the flag
      // is false and the accident button goes inactive; a non-empty string keeps it as set above.
      if (!countryIsSupported && !accidentInternationalCallNumberExists)
      {
        this.accidentHelpButton.setInactive(this.applicationContext)
      }
    }
    else
    {
      val label = this.getText(R.string.emergency_call_aid)
      this.emergencyCallButton.setLabel(label)
    }
  }

  // With a supported country a manual BREAKDOWN event is triggered and the international number is
  // called. Otherwise only the foreign number is called, and no event is triggered, when the flag
  // is false. With an unsupported country and a true flag nothing happens.
  private fun scheduleEmergencyEvent(emergencyCallSchedule: EmergencyCallScheduler, isCountrySupported: Boolean,
      accidentInternationalCallNumberExists: Boolean)
  {
    if (isCountrySupported)
    {
      val eventBuilder = EmergencyEventDataVO.EmergencyEventBuilder()
      eventBuilder.setEventActivation(EventActivation.MANUAL)
      val eventType = EventType.BREAKDOWN
      eventBuilder.setEventType(eventType)

      emergencyCallSchedule.trigger(eventBuilder.build(), this.applicationContext)
      emergencyCallSchedule.callInternationalNumber(eventType, this.applicationContext)
    }
    // accident available
    else if (!accidentInternationalCallNumberExists)
    {
      emergencyCallSchedule.callForeignNumber(EventType.BREAKDOWN, this.applicationContext)
    }
  }

  // Account state takes priority over the environment state: a deactivated or not yet valid
  // account greys out and disables the text and shows the license plate (plus the valid-from
  // date), and every other account state shows the state machine's title for the type in highlight
  // colour.
  private fun updateStateText(state: EnvironmentStateType)
  {
    val accountRepository = ServiceLocator.instance.accountRepository
    val account = accountRepository.getAccount()
    val text: String
    when (account.state)
    {
      AccountState.DEACTIVATED ->
      {
        this.emergencyStateTextView.isEnabled = false
        this.emergencyStateTextView
            .setTextColor(ContextCompat.getColor(this.applicationContext, R.color.gray_not_clickable))
        text = String.format(this.getString(R.string.system_account_not_active_anymore, account.licensePlate))
      }
      AccountState.NOT_VALID_YET ->
      {
        this.emergencyStateTextView.isEnabled = false
        this.emergencyStateTextView
            .setTextColor(ContextCompat.getColor(this.applicationContext, R.color.gray_not_clickable))
        text = String.format(this.getString(R.string.system_account_not_active_yet, account.licensePlate,
            account.formatValidFrom()))
      }
      else ->
      {
        this.emergencyStateTextView.isEnabled = true
        this.emergencyStateTextView.setTextColor(
            ContextCompat.getColor(this.applicationContext, R.color.clickable_text_highlight_color))
        text = this.getString(EnvironmentStateMachine.getTitleId(state))
      }
    }
    this.emergencyStateTextView.text = text
    val actionId = EnvironmentStateMachine.getActionIconId(state)
    // A negative action icon id means the state has no icon, so the compound drawable is left
    // unchanged.
    if (actionId >= 0)
    {
      AndroidHelper.setDrawablesWithBounds(this.emergencyStateTextView, actionId, 0, 0, 0)
    }
  }

  // These lateinit views are assigned in bindViews, which onCreate runs before any state update,
  // so updateButtons and updateStateText need bindViews to have run first.
  private lateinit var emergencyStateTextView: TextView

  private lateinit var emergencyCallButton: EmergencyCallView
  private lateinit var accidentHelpButton: AccidentHelpView

  /**
   * This method will check which Information of the System should be displayed.
   *
   * @return The system information wrapped in a fragment.
   */
  private fun createStateFragment(): Fragment
  {
    val systemFragment: Fragment

    // A missing account, or one whose status is NOT_VALID_YET or DEACTIVE, gets the empty fragment
    // and skips the overall state checks.
    val accountManager = AccountManager.getInstance()
    val user = accountManager.getAccount(this.applicationContext)

    var isNormalUser = user != null
    if (user != null)
    {
      val userStatus = user.status
      isNormalUser = userStatus.value != UserAccountStatus.NOT_VALID_YET.value
          && userStatus.value != UserAccountStatus.DEACTIVE.value
    }

    if (!isNormalUser)
    {
      // this fragment shows nothing.
      // we need it becasue we do not need to addicionate if-cases
      systemFragment = SystemStateEmptyFragment()
    }
    else
    {
      // The checks run in order and the first match wins. For example, an overall state matching
      // both PHONE_NUMBER_NOT_VALIDATED and BLUETOOTH_DISABLED yields FunctionalTestFragment.
      // Sensor registration and firmware update fragments appear only while Bluetooth is also
      // enabled.
      val stateMachine = EnvironmentStateMachine.getInstance()
      val overallState = stateMachine.getOverallState()
      if (EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED))
      {
        systemFragment = FunctionalTestFragment()
      }
      // normal user
      else if (EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.BLUETOOTH_ENABLED)
          && EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.SENSOR_REGISTRATION_INITIATED))
      {
        systemFragment = SensorRegistrationFragment()
      }
      else if (EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.BLUETOOTH_ENABLED)
          && EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED))
      {
        systemFragment = FirmwareUpdateFragment()
      }
      // bluetooth disabled
      else if (EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.BLUETOOTH_DISABLED))
      {
        // user is non-null here because isNormalUser starts false for a null account. Without
        // stored sensor data Bluetooth registration is offered, otherwise only enabling Bluetooth.
        if (UmdDbDataAccessHelper.findSensorData(this.applicationContext, user) == null)
        {
          systemFragment = BluetoothRegistrationFragment()
        }
        else
        {
          systemFragment = BluetoothEnableFragment()

        }
      }
      else
      {
        // new fragment without a sensor
        systemFragment = SystemStateEmptyFragment()
      }
    }
    return systemFragment
  }

  // Abroad the decision is passed to scheduleEmergencyEvent; at home a manual BREAKDOWN event is
  // triggered and the national number is called with the same activation and type.
  private fun sendAccidentHelp()
  {
    val emergencyCallSchedule = EmergencyCallScheduler.getInstance()
    val stateMachine = EnvironmentStateMachine.getInstance()
    val overallState = stateMachine.getOverallState()

    if (EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.INTERNATIONAL_POSITION))
    {
      val countryIdentifier = CountryIdentifier.getInstance()
      val countryIsSupported = countryIdentifier.hasCountryState()
      val accidentHelpMessage = this.applicationContext.resources.getString(
          R.string.international_call_number_unsupported_foreign_countries)
      // Here the flag is true when the unsupported-countries string is empty, and that value goes
      // unchanged into scheduleEmergencyEvent.
      val accidentInternationalCallNumberExists = accidentHelpMessage.isEmpty()
      this.scheduleEmergencyEvent(emergencyCallSchedule, countryIsSupported, accidentInternationalCallNumberExists)
    }
    else
    {
      val eventBuilder = EmergencyEventDataVO.EmergencyEventBuilder()
      val activation = EventActivation.MANUAL
      eventBuilder.setEventActivation(activation)
      val eventType = EventType.BREAKDOWN
      eventBuilder.setEventType(eventType)

      emergencyCallSchedule.trigger(eventBuilder.build(), this.applicationContext)
      emergencyCallSchedule.callNationalNumber(activation, eventType, this.applicationContext)
    }
  }

  private fun emergencyCallAction()
  {
    val stateMachine = EnvironmentStateMachine.getInstance()
    // Abroad only the international number is dialled and no event is triggered. At home a manual
    // EMERGENCY event is triggered first and then the national number is called.
    if (EnvironmentStateEvent.matches(stateMachine.getOverallState(), EnvironmentStateEvent.INTERNATIONAL_POSITION))
    {
      // abroad the international emergency number is called directly
      ActivityHelper.dialNumber(this.applicationContext,
          this.applicationContext.resources.getString(R.string.emergency_international_call_number))
    }
    else
    {
      val eventBuilder = EmergencyEventDataVO.EmergencyEventBuilder()
      val activation = EventActivation.MANUAL
      eventBuilder.setEventActivation(activation)
      val eventType = EventType.EMERGENCY
      eventBuilder.setEventType(eventType)
      val event = eventBuilder.build()

      val emergencyCallSchedule = EmergencyCallScheduler.getInstance()
      emergencyCallSchedule.trigger(event, this.applicationContext)
      emergencyCallSchedule.callNationalNumber(activation, eventType, this.applicationContext)
    }
  }

  /**
   * Opens the system state activity (called by onClick).
   */
  private fun openSystemState()
  {
    val intent = Intent(this, SystemStateActivity::class.java)
    this.startActivity(intent)
  }

  /**
   * If the application is ready to display system information, the
   * [createStateFragment] fragment will be placed in the information frame.
   */
  private fun showSystemInformation()
  {
    // Until the application is initialised no fragment is placed; a later updateState call
    // retries.
    if (!UMDApplication.isInitialized)
    {
      return
    }

    val target = this.createStateFragment()
    val fragmentTransaction = this.supportFragmentManager.beginTransaction()
    fragmentTransaction.replace(R.id.system_information_frame_container, target)
    // After the activity state is saved, commit() would throw IllegalStateException, so
    // commitAllowingStateLoss is used and the replacement may be lost if the activity is restored.
    if (this.supportFragmentManager.isStateSaved)
    {
      fragmentTransaction.commitAllowingStateLoss()
    }
    else
    {
      fragmentTransaction.commit()
    }
  }

  /**
   * Initialise the view elements
   */
  private fun bindViews()
  {
    this.emergencyStateTextView = this.findViewById(R.id.system_activation_state_text)
    // The state text forwards clicks to onClick, which opens the system state screen for its id.
    this.emergencyStateTextView.setOnClickListener(this)

    this.emergencyCallButton = EmergencyCallView(this, this)
    this.accidentHelpButton = AccidentHelpView(this, this)
  }

  // The overall state arrives in the message bundle under "OverallState"; Bundle.getLong yields 0
  // when the key is missing.
  public override fun handleViewMessage(content: View, message: Message)
  {
    super.handleViewMessage(content, message)

    val data = message.data
    val overallState = data.getLong("OverallState")
    this.updateState(overallState)
  }

  // Taps are dispatched by view id; a null source or an unknown id does nothing.
  override fun onClick(source: View?)
  {
    if (source != null)
    {
      if (R.id.system_activation_state_text == source.id)
      {
        this.openSystemState()
      }
      else if (R.id.emergency_call == source.id)
      {
        this.emergencyCallAction()
      }
      else if (R.id.accident_help == source.id)
      {
        this.sendAccidentHelp()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)

    this.setContentView(R.layout.overview_activity)

    this.setupToolbar(true)
    this.initNavDrawer()

    // Initialize view components
    this.bindViews()

    // Initialize dynamic content
    val listener = UiUpdateHandler.obtain(this, this.findViewById<View>(android.R.id.content), stateListener)
    listener.setProcessHidden(true)
    stateListener = listener

    val stateMachine = EnvironmentStateMachine.getInstance()
    // The array is spread as varargs so this one handler is registered for every UI environment
    // state event.
    stateMachine.addHandler(stateListener, *EnvironmentStateEvent.ALL_UI_ENVIRONMENT_STATES)

    // The fragment is shown once here, before any state message has arrived.
    this.showSystemInformation()

  }

  public override fun onDestroy()
  {
    super.onDestroy()
    val stateMachine = EnvironmentStateMachine.getInstance()
    // The handler stays in the companion after removal, so the next onCreate passes it into obtain
    // again.
    stateMachine.removeHandler(stateListener)

  }

  override fun onResumeHook()
  {
    // The sensor service is started before the state refresh, and the screen is then redrawn from
    // the state machine's current overall state.
    AppInitializer.getInstance().startSensorService(applicationContext)
    // Check for any changes in environment or sensor (registration) state
    val stateMachine = EnvironmentStateMachine.getInstance()
    this.updateState(stateMachine.getOverallState())

    val connectivityChecker = ServiceLocator.instance.connectivityChecker
    // isConnected holds the result of hasMobileNumberChanged; when it is true the user must decide
    // how to continue.
    val isConnected = connectivityChecker.hasMobileNumberChanged(this.applicationContext)

    if (isConnected)
    {
      val dialogProvider = ServiceLocator.instance.dialogProvider
      val dialog = dialogProvider.createDecisionDialog(this, R.string.mobile_number_changed_text,
          R.string.mobile_number_changed_header, R.string.mobile_number_changed_positive,
          R.string.mobile_number_changed_negative, false, object : DialogInterface.OnClickListener
          {
            // The positive choice starts the function test activity so the changed number can go
            // through it.
            override fun onClick(dialog: DialogInterface?, which: Int)
            {
              val intent = Intent(this@OverviewActivity, FunctionTestStartActivity::class.java)
              this@OverviewActivity.startActivity(intent)
            }
          }, object : DialogInterface.OnClickListener
          {
            override fun onClick(dialog: DialogInterface?, which: Int)
            {
              // The negative choice calls finishAffinity, which finishes this activity and those
              // below it in the task with the same affinity.
              this@OverviewActivity.finishAffinity()
            }
          })

      dialog.show()
    }
  }
}
