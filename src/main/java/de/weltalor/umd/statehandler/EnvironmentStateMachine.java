package de.weltalor.umd.statehandler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SignalStrength;

import de.weltalor.umd.R;
import de.weltalor.umd.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single process-wide state machine. Reported events are folded into the overallState bit flags,
 * and subscribers are notified only when an event changes those flags.
 */
public class EnvironmentStateMachine implements EnvironmentStateReporter, Cloneable {
  /**
   * Weak keys let a Handler be dropped from this map once nothing else references it.
   */
  private Map<Handler, Set<EnvironmentStateEvent>> handlers = Collections
      .synchronizedMap(new WeakHashMap<Handler, Set<EnvironmentStateEvent>>());

  /**
   * Observers are held strongly until removeObserver is called. ConcurrentHashMap rejects null
   * keys and values.
   */
  private Map<Observer, Set<EnvironmentStateEvent>> observers = new ConcurrentHashMap<Observer, Set<EnvironmentStateEvent>>();

  /**
   * Volatile because the getter reads it without the lock while processEvent writes it.
   */
  private volatile SignalStrength signalStrength = null;

  /**
   * Stays -1 until a bundle with "BatteryGroup" has been processed.
   */
  private volatile int batteryGroup = -1;

  // To synchronize overall state changes
  private Lock lock = new ReentrantLock();

  /* **************************
   * S t a t i c   I n t e r f a c e
   * ************************ */
  private final static int notificationIcons[] = { //
      R.drawable.ic_perm_notification_active, //
      R.drawable.ic_perm_notification_limited, //
      R.drawable.ic_perm_notification_manual, //
      R.drawable.ic_perm_notification_inactive, //
      R.drawable.ic_perm_notification_deactivated, //
      R.drawable.ic_perm_notification_manual, //
      R.drawable.ic_perm_notification_deactivated //
  };

  /**
   * All four tables are indexed by EnvironmentStateType.getValue(). They must keep the same order
   * and seven entries, or lookups throw ArrayIndexOutOfBoundsException.
   */
  private final static int actionIcons[] = { //
      R.drawable.ic_action_state_active, //
      R.drawable.ic_action_state_limited, //
      R.drawable.ic_action_state_manual, //
      R.drawable.ic_action_state_inactive, //
      R.drawable.ic_action_state_deactivated, //
      R.drawable.ic_action_state_manual, //
      R.drawable.ic_action_state_deactivated //
  };

  private final static int titles[] = { //
      R.string.system_active, //
      R.string.system_limited, //
      R.string.system_manual, //
      R.string.system_inactive, //
      R.string.system_deactivated, //
      R.string.system_manual_new_app_version, //
      R.string.system_deactivated_new_app_version //
  };

  private final static int explanations[] = { //
      R.string.system_active_explanation, //
      R.string.system_limited_explanation, //
      R.string.system_manual_explanation, //
      R.string.system_inactive_explanation, //
      R.string.system_deactivated_explanation, //
      R.string.system_manual_new_app_version_explanation, //
      R.string.system_deactivated_new_app_version_explanation //
  };

  // Bit flags of all currently applied events
  private static volatile long overallState = 0;

  /**
   * A null state yields -1 rather than a resource id.
   */
  public static final int getExplanationId(EnvironmentStateType state) {
    return state != null ? explanations[state.getValue()] : -1;
  }

  public static final int getTitleId(EnvironmentStateType state) {
    return state != null ? titles[state.getValue()] : -1;
  }

  public static final int getActionIconId(EnvironmentStateType state) {
    return state != null ? actionIcons[state.getValue()] : -1;
  }

  public static final int getNotificationIconId(EnvironmentStateType state) {
    return state != null ? notificationIcons[state.getValue()] : -1;
  }

  /**
   * Reads the static flags without taking the lock.
   */
  public static EnvironmentStateType getCurrentState() {
    return stateFromFlags(overallState);
  }

  /**
   * The first matching rule wins. For example, NATIONAL_POSITION plus SENSOR_CONNECTED without
   * GPS_LOCATION_ENABLED gives LIMITED, but adding SIM_INVALID gives INACTIVE because that rule is
   * checked earlier.
   */
  public static EnvironmentStateType stateFromFlags(long flags) {

    if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.AIRPLANE_MODE_ENABLED)
        || EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.PERMISSIONS_NOT_GRANTED))
      return EnvironmentStateType.DEACTIVATED;
    else if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE))
      return EnvironmentStateType.DEACTIVATED;
    else if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED))
      return EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED)
          ? EnvironmentStateType.DEACTIVATED_NEW_APP_VERSION : EnvironmentStateType.DEACTIVATED;

    // Ask if mobile network communication has problems
    // or an invalid SIM device is detected
    else if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE)
        || EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.SIM_INVALID))
      return EnvironmentStateType.INACTIVE;

    // Is the procedure of sensor firmware update active
    else if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED))
      return EnvironmentStateType.MANUAL;

    // Is the sensor connected and receiving a national position
    else if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.NATIONAL_POSITION)
        && EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.SENSOR_CONNECTED))
      return EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.GPS_LOCATION_ENABLED) ? EnvironmentStateType.ACTIVE
          : EnvironmentStateType.LIMITED;
    else if (EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED))
      return EnvironmentStateType.MANUAL_NEW_APP_VERSION;
    else
      return EnvironmentStateType.MANUAL;
  }

  /**
   * Static synchronized, so it locks the class rather than the instance. When the caller passes a
   * bundle, the "OverallState" key is written into a copy of that bundle.
   */
  public static synchronized Message createMessage(Context context, Bundle data, EnvironmentStateEvent state) {
    EnvironmentStateInfo.Builder envBuilder = new EnvironmentStateInfo.Builder();

    envBuilder.setContext(context);
    envBuilder.setEvent(state);
    // Evaluated after applyEvent has run, so the type reflects the flags including this event.
    envBuilder.setType(getCurrentState());

    EnvironmentStateInfo env = envBuilder.build();
    Message message = new Message();

    message.obj = env;
    data = data == null ? new Bundle() : new Bundle(data);
    data.putLong("OverallState", overallState);
    message.setData(data);
    return message;
  }

  /* **************************
   * S i n g l e t o n
   * ************************ */
  private static class SingletonHolder {
    /**
     * Class-loading initialisation creates the instance lazily and only once.
     */
    public static final EnvironmentStateMachine instance = new EnvironmentStateMachine();
  }

  public static EnvironmentStateMachine getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * The same instance, for callers that read it as a property (Kotlin).
   */
  public static final EnvironmentStateMachine instance = getInstance();

  /* **************************
   * C o n s t r u c t o r
   * ************************ */
  private EnvironmentStateMachine() {
  }

  /* **************************
   * J a v a   O v e r r i d e s
   * ************************ */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // Cloning would produce a second machine, so it is refused.
    throw new CloneNotSupportedException("Illegal Singleton duplication!");
  }

  /* **************************
   * G e t t e r   a n d   S e t t e r
   * ************************ */
  @Override
  public long getOverallState() {
    this.lock.lock();
    try {
      return overallState;
    } finally {
      this.lock.unlock();
    }
  }

  public final int getBatteryGroup() {
    return batteryGroup;
  }

  @Override
  public final SignalStrength getSignalStrength() {
    return signalStrength;
  }

  /* **************************
   * P r i v a t e   M e t h o d s
   * ************************ */
  /**
   * Applies the event to the overall state.
   * 
   * @param state the event to apply
   * @return false, if the event was already applied
   */
  protected synchronized boolean applyEvent(EnvironmentStateEvent state) {
    // Both the method monitor and the lock are held, so getOverallState never sees a half-applied
    // update.
    this.lock.lock(); // Synchronize with any other thread
    // An event whose bits are all set already returns false. Otherwise its correlation bits are
    // cleared first, but only when every one of them is set; then the event bits are set. Example:
    // flags 0b0101, event 0b0010 with correlation 0b0100 gives 0b0011.
    try {
      // -1 carries no flag but returns true, so subscribers are still notified with the bundle
      // data.
      if (state.getValue() == -1)
        return true; // Update only is enough!
      else {
        // Apply
        if ((overallState & state.getValue()) == state.getValue())
          return false;
        else {
          // check for correlations
          if ((overallState & state.getCorrelation()) == state.getCorrelation())
            overallState ^= state.getCorrelation();
          // new state present
          overallState |= state.getValue();
          return true;
        }
      }
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * An absent key keeps the previous value.
   */
  private final void restoreSignalStrength(Bundle bundle) {

    if (bundle.containsKey("SignalStrength"))
      signalStrength = (SignalStrength) bundle.getParcelable("SignalStrength");
  }

  private final void restoreBatteryGroup(Bundle bundle) {

    if (bundle.containsKey("BatteryGroup"))
      batteryGroup = bundle.getInt("BatteryGroup");
  }

  private List staleObservers = new ArrayList(5);
  private List staleHandlers = new ArrayList(5);

  /**
   * Each observer receives its own Message. An exception from one observer is logged and does not
   * stop the others.
   */
  private synchronized void notifyObservers(Context context, Bundle data, EnvironmentStateEvent state) {
    for (Map.Entry<Observer, Set<EnvironmentStateEvent>> entry : observers.entrySet())

      if (entry == null)
        continue;
      else {
        Observer observer = entry.getKey();
        if (observer == null)
          // Observer not available anymore, must be gone
          staleObservers.add(observer); // Delete this, cause not available anymore
        else if (entry.getValue().contains(state))
          try {
            // The Observable argument is always null here; the state travels in the Message
            // argument.
            observer.update(null, createMessage(context, data, state));
          } catch (Exception e) {
            Logger.errorWithThrowable(this.getClass().getSimpleName(), e.getMessage(), e);
          }
      }
    // Removal happens after the loop so the map is not modified while it is being iterated.
    if (staleObservers.size() > 0) {
      for (Observer observer : (List<Observer>) staleObservers)
        try {
          observers.remove(observer);
        } catch (Exception e) {
          Logger.errorWithThrowable(this.getClass().getSimpleName(), e.getMessage(), e);
        }
      staleObservers = new ArrayList(5);
    }
  }

  /**
   * sendMessage only queues the Message, so handlers receive it later on their own threads.
   */
  private synchronized void notifyHandlers(Context context, Bundle data, EnvironmentStateEvent state) {

    for (Map.Entry<Handler, Set<EnvironmentStateEvent>> entry : handlers.entrySet())
      if (entry == null)
        continue;
      else {
        Handler handler = entry.getKey();
        if (handler == null)
          // Handler not available anymore, must be gone
          staleHandlers.add(handler); // Delete this, cause not available anymore
        else if (entry.getValue().contains(state))
          try {
            handler.sendMessage(createMessage(context, data, state));
          } catch (Exception e) {
            Logger.errorWithThrowable(this.getClass().getSimpleName(), e.getMessage(), e);
          }
      }
    if (staleHandlers.size() > 0) {
      for (Handler handler : (List<Handler>) staleHandlers)
        try {
          handlers.remove(handler);
        } catch (Exception e) {
          Logger.errorWithThrowable(this.getClass().getSimpleName(), e.getMessage(), e);
        }
      staleHandlers = new ArrayList(5);
    }
  }

  /**
   * @see EnvironmentStateReporter#reportEvents(Context, EnvironmentStateEvent...)
   */
  @Override
  public synchronized void reportEvents(Context context, EnvironmentStateEvent... states) {
    processEvents(context, null, states);
  }

  @Override
  public synchronized void reportEvent(Context context, EnvironmentStateEvent state) {
    processEvent(context, null, state);
  }

  /**
   * Bundle data is restored before the event is applied. It is restored even when the state is
   * null or already applied.
   */
  @Override
  public synchronized void processEvent(Context context, Bundle data, EnvironmentStateEvent state) {

    if (data != null) {
      // Restore state machine's data
      restoreSignalStrength(data);
      restoreBatteryGroup(data);
    }

    // No notification is sent when applyEvent reports the event as already applied.
    if (state != null)
      if (applyEvent(state)) {
        // État à changé, la système va avis les syscribers!

        notifyHandlers(context, data, state);
        notifyObservers(context, data, state);
      }
    // else: nothing now, this state already registered...
  }

  /**
   * Every event is processed with the same bundle. A null array is ignored, and null elements are
   * skipped by processEvent.
   */
  public synchronized void processEvents(Context context, Bundle data, EnvironmentStateEvent... authStates) {

    if (authStates != null) {
      for (EnvironmentStateEvent state : authStates) {
        processEvent(context, data, state);
      }
    }
  }

  /**
   * Remove from handler set
   * 
   * @param handler
   */
  public synchronized void removeHandler(Handler handler) {
    if (handler != null && handlers.containsKey(handler))
      handlers.remove(handler);
  }

  /**
   * Add to handler set, override existing
   * 
   * @param handler
   * @param states
   */
  public synchronized void addHandler(Handler handler, EnvironmentStateEvent... states) {
    // Replaces any earlier event set for this handler. An empty event list registers nothing.
    if (handler != null && states != null && states.length > 0) {
      Set<EnvironmentStateEvent> auths = new HashSet<EnvironmentStateEvent>(Arrays.asList(states));
      handlers.put(handler, auths);
    }
  }

  /**
   * Remove from observer set
   * 
   * @param observer
   */
  public synchronized void removeObserver(Observer observer) {
    if (observer != null && observers.containsKey(observer))
      observers.remove(observer);
  }

  /**
   * Add to observer set, already registered observers are left unchanged
   * 
   * @param observer
   * @param states
   */
  public synchronized void addObserver(Observer observer, EnvironmentStateEvent... states) {
    // An existing registration is kept as it is; to change its events, remove the observer first.
    if (observer != null && states != null && states.length > 0 && !observers.containsKey(observer)) {
      Set<EnvironmentStateEvent> auths = new HashSet<EnvironmentStateEvent>(Arrays.asList(states));
      observers.put(observer, auths);
    }
  }
}
