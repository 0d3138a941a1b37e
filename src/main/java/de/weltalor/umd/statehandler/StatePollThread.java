package de.weltalor.umd.statehandler;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.util.Logger;

/**
 * Used to sort out not registered state by polling the usual android platform classes.
 */
public class StatePollThread extends Thread {
  private final Builder config;
  /**
   * Only the first wait uses initialDelay.
   */
  private boolean firstPoll = true;

  /**
   * Let the thread go to sleep.
   * 
   * @throws InterruptedException
   */
  protected void waitBeforePoll() throws InterruptedException {

    if (firstPoll) {
      Thread.sleep(config.initialDelay);
      firstPoll = false;
    } else {

      // The sleep length is picked from the SENSOR_CONNECTED flag at the moment of waiting, in
      // milliseconds.
      if (EnvironmentStateEvent.matches(config.stateMachine.getOverallState(), EnvironmentStateEvent.SENSOR_CONNECTED))
        Thread.sleep(config.connectedInterval);
      else
        Thread.sleep(config.disconnectedInterval);
    }
  }

  /**
   * Is this an device that has access to a mobile communication channel.
   */
  protected void checkSimState() {

    try {
      // Only SIM_STATE_READY counts as valid; every other SIM state reports SIM_INVALID. If the
      // query throws, nothing is reported.
      if (config.simProvider.getSimState() == TelephonyManager.SIM_STATE_READY)
        config.stateMachine.reportEvent(config.context, EnvironmentStateEvent.SIM_VALID);
      else
        config.stateMachine.reportEvent(config.context, EnvironmentStateEvent.SIM_INVALID);
    } catch (Exception e) {
      Logger.warnWithThrowable(this.getClass().getSimpleName(), e.getMessage(), e);
    }
  }

  /**
   * Is the device currently usable as mobile communication channel.
   */
  protected void checkNetworkState() {
    // Accept, if android device recognizes any mobile network information...
    if (AndroidHelper.hasCellSignalInfo(config.simProvider))
      config.stateMachine.reportEvent(config.context, EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE);
  }

  @Override
  public void run() {

    // The loop runs until the thread is interrupted. An interrupt during sleep is restored by the
    // catch below, so the loop exits.
    while (!this.currentThread().isInterrupted())
      try {
        waitBeforePoll();

        // This check only ever reports TELEPHONE_NETWORK_AVAILABLE, never its opposite.
        checkNetworkState();
        checkSimState();

        // Put more state checks here...

      } catch (InterruptedException e) {
        // Keep the interrupt, so the loop ends
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        // Any other failure is logged and polling continues.
        Logger.errorWithThrowable(this.getClass().getSimpleName(), e.getMessage(), e);
      }
  }

  /**
   * Prevent further object creation via standard constructor.
   */
  private StatePollThread(Builder builder) {
    super();
    this.config = builder;
  }

  /**
   * Builder for the poll thread configuration.
   */
  public static class Builder {

    /**
     * Intervals and delay default to 0 if never set, so sleeping returns at once.
     */
    private long connectedInterval;
    private long disconnectedInterval;
    private long initialDelay;
    private Context context;
    private TelephonyControl simProvider;
    private EnvironmentStateReporter stateMachine;

    public Builder setConnectedInterval(long interval) {
      connectedInterval = interval;
      return this;
    }

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder setSimProvider(TelephonyControl simProvider) {
      this.simProvider = simProvider;
      return this;
    }

    public Builder setStateMachine(EnvironmentStateReporter stateMachine) {
      this.stateMachine = stateMachine;
      return this;
    }

    /**
     * No checks are made on the settings. The thread reads them through this builder.
     */
    public StatePollThread build() {
      return new StatePollThread(this);
    }

    public Builder setDisconnectedInterval(long interval) {
      disconnectedInterval = interval;
      return this;
    }

    public Builder setInitialDelay(long delay) {
      initialDelay = delay;
      return this;
    }
  }
}
