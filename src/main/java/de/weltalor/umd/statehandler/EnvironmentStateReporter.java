package de.weltalor.umd.statehandler;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SignalStrength;

/**
 * Receives environment state events and provides the resulting state.
 * 
 */
public interface EnvironmentStateReporter {
  /**
   * Report the latest {@link EnvironmentStateEvent}s to the {@link EnvironmentStateMachine}.
   * 
   * @param events one or more state events validated by the current environment
   */
  public void reportEvents(Context context, EnvironmentStateEvent... events);

  /**
   * Report happened {@link EnvironmentStateEvent}s to the {@link EnvironmentStateMachine}. Apply any data provided.
   * 
   * @param context the current application or process context
   * @param data more information provided as bundled extras
   * @param event a current event happened
   */
  public void processEvent(Context context, Bundle data, EnvironmentStateEvent event);

  /**
   * Report a single {@link EnvironmentStateEvent} to the {@link EnvironmentStateMachine}.
   * 
   * @param event a current event happened
   */
  public void reportEvent(Context context, EnvironmentStateEvent event);

  /**
   * Provides the latest state of machine.
   * 
   * @return an array of bits flagging the individual system states
   */
  public long getOverallState();

  /**
   * Provides the latest cell signal strength information, if not null.
   * 
   * @return a signal strength object
   */
  SignalStrength getSignalStrength();

  /**
   * Same as {@link #getOverallState()}.
   */
  default long getState() {
    return getOverallState();
  }

  /**
   * Same as {@link #reportEvent(Context, EnvironmentStateEvent)}.
   */
  default void publishEvent(Context context, EnvironmentStateEvent event) {
    reportEvent(context, event);
  }

  /**
   * Same as {@link #processEvent(Context, Bundle, EnvironmentStateEvent)}.
   */
  default void publishEventWithBundle(Context context, Bundle data, EnvironmentStateEvent event) {
    processEvent(context, data, event);
  }
}
