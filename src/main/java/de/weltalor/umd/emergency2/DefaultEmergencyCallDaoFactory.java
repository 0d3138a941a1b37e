/*
 * Builds the records stored for an emergency. createEmergencyEvent turns a correlation entry, up
 * to three recent fixes, the current signal strength, the active account and that account's
 * license plate into a new event entry. createEmergencyLocation wraps one fix and the signal
 * strength into an event holder tagged with a source ID. markAsCancelled only sets the cancelled
 * flag on the given entry. Both builders read the signal source and the clock at call time, so
 * each call captures a fresh snapshot.
 */
package de.weltalor.umd.emergency2;

import android.content.Context;

import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.EmergencyEventCorrelation;
import de.weltalor.umd.data.db.event.EmergencyEventImpl;
import de.weltalor.umd.data.db.event.EventHolder;
import de.weltalor.umd.data.db.event.LocationData;
import de.weltalor.umd.data.db.event.SignalInfoImpl;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationDataVO;
import de.weltalor.umd.vo.LocationWrapperVO;

import java.util.List;

/**
 * Creates all required information about an emergency event.
 */
public class DefaultEmergencyCallDaoFactory implements EmergencyCallDaoFactory {

  private final Context context;

  public DefaultEmergencyCallDaoFactory(final Context aContext) {
    this.context = aContext;
  }

  /**
   * Finds the user account by name and returns its license plate. Any exception, including one
   * from a missing account, is logged at info level and null is returned, so the event's
   * description can end up null.
   */
  private String lookupDatabaseKey(final Context context, final String accountName) {
    String databaseId = null;
    try {
      final UserAccount account = UmdDbDataAccessHelper.findUserAccountByName(context, accountName);
      databaseId = account.getLicensePlate();
    } catch (final Exception e) {
      Logger.info("DefaultEmergencyCallDaoFactory", e.getMessage());
    }
    return databaseId;
  }

  @Override
  public CorrelationEntry markAsCancelled(final CorrelationEntry correlationEntry) {
    // Changes the passed entry in place; the returned reference is the same object.
    correlationEntry.setCancelled(Boolean.TRUE);
    return correlationEntry;
  }

  @Override
  public CorrelationEntry createEmergencyEvent(final EmergencySignalSource source, final CorrelationEntry correlationEntry, final EventMessage outgoingEventMessage) {
    // get data to be stored
    final ServiceLocator locator = ServiceLocator.instance;
    // Requires an active account: its account ID feeds the key lookup and its ID becomes the
    // event's user account ID.
    final Account account = locator.getAccountRepository().getAccount();

    // Asks for up to three fixes without best-match selection; all of them go into the event's
    // location list.
    final LocationWrapperVO[] locArray = source.getLocations(3, false);
    final SignalStrengthWrapper signal = source.getSignalStrength();
    final SignalInfoImpl signals = new SignalInfoImpl.SignalInfoBuilder(
        this.context, signal).build();
    final List<? extends LocationData> vos = LocationDataVO.fromWrappers(locArray);

    // The active account's account ID is used as the account name for the lookup, so the
    // description holds that account's license plate, or null.
    final String key = this.lookupDatabaseKey(this.context, account.getAccountId());

    // create emergency event
    final EmergencyEventImpl.EmergencyEventBuilder builder = new EmergencyEventDataVO.EmergencyEventBuilder(correlationEntry);

    builder.setDescription(key);
    builder.setCrashIndex(correlationEntry.getCrashIndex());
    builder.setEventActivation(correlationEntry.getEventActivation());
    builder.setEventType(correlationEntry.getEventType());
    builder.setEventList(vos);
    // The event date is the device clock at build time, not a value taken from the correlation
    // entry.
    builder.setEventDate(System.currentTimeMillis());
    builder.setSmsCorrelationId(correlationEntry.getSmsCorrelationId());
    builder.setUserAccountId((int) account.getSid());
    builder.setSignalInfo(signals);

    return builder.build();
  }

  @Override
  public EventHolder createEmergencyLocation(final EmergencySignalSource source, final CorrelationEntry correlationEntry, final int sourceID) {
    // Only one fix is needed here, and it is requested with best-match selection on.
    final LocationWrapperVO[] locations = source.getLocations(1, true);
    final List<? extends LocationData> vos = LocationDataVO.fromWrappers(locations);

    // store signal strength as well
    final SignalStrengthWrapper signal = source.getSignalStrength();
    final SignalInfoImpl signals = new SignalInfoImpl.SignalInfoBuilder(context, signal).build();

    // A location with no fields set, used when no fix is available so that the holder always
    // carries an event.
    final LocationData emptyLocation = new LocationDataVO.LocationBuilder().build();

    final EmergencyEventCorrelation.EmergencyEventCorrelationBuilder builder = new EmergencyEventCorrelation.EmergencyEventCorrelationBuilder();

    builder.withUserAccount(correlationEntry);
    builder.withTimestamp(System.currentTimeMillis());
    // Example: if the source has no fixes, vos is null or empty, and the empty placeholder is
    // stored instead of vos.get(0).
    builder.withEvent(vos != null && vos.size() > 0 ? vos.get(0) : emptyLocation);
    builder.withReference(signals);
    builder.withSourceId(sourceID);

    final EventHolder event = builder.build();

    return event;
  }

}
