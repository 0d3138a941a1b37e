/*
 * Builds the three outgoing messages of an emergency flow. createEmergencyRequest builds the first
 * event report for the currently active account: up to three fixes with a declination-corrected
 * bearing, signal strength, sensor data and a resolved country code. It also writes the firmware
 * version into the correlation entry. createLocationRequest and createPositionRequest build
 * follow-up messages for the account recorded in the entry, and they need the
 * RoutingEmergencyResponse to the first request, because they take its event ID.
 */
package de.weltalor.umd.emergency2;

import android.content.Context;

import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.telemetry.LocationSample;
import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.NetworkMessage;
import de.weltalor.umd.event.PositionMessage;
import de.weltalor.umd.c.response.RoutingEmergencyResponse;
import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.env.AbstractLocationGuardian;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.env.country.CountryUtils;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.NetworkCategory;
import de.weltalor.umd.vo.LocationWrapperVO;

public class DefaultEmergencyRequestFactory implements EmergencyRequestFactory {

    /**
     * Application context.
     */
    private final Context context;

    /**
     * Creates a new instance of this request factory.
     *
     * @param aContext application context
     */
    public DefaultEmergencyRequestFactory(final Context aContext) {
        this.context = aContext;
    }

    @Override
    public EventMessage createEmergencyRequest(final EmergencySignalSource source, final CorrelationEntry correlationEntry) {
        // get firmware version and set it
        final Integer firmwareVersion = ActivityHelper.getFirmwareVersion(this.context);

        // The firmware version goes onto the passed entry before the message is built, so the
        // caller's entry is changed even though only the message is returned.
        correlationEntry.setFirmwareVersion(firmwareVersion);

        // create call request for later use
        final ServiceLocator locator = ServiceLocator.INSTANCE;

        // Token and account ID come from the currently active account, unlike the follow-up
        // requests, which look both up by the entry's user account ID.
        final String token = locator.getData().getSecurityToken();
        final String accountID = locator.getData().getAccountId();
        // Up to three fixes; the bearing below is derived from all of them.
        final LocationWrapperVO[] locs = source.getLocations(3, false);
        final SignalStrengthWrapper wrap = source.getSignalStrength();

        // prepare GPS data
        final short bearing = AbstractLocationGuardian.getBearing(locs);
        final short correctedBearing = AbstractLocationGuardian.applyDeclination(bearing, locs);

        // emergency number handling
        final CountryIdentifier identifier = CountryIdentifier.getInstance();
        final CountryIdentifier.CountryState state = identifier.state;

        // Takes the first non-null of three values: the numeric code from the country state, a
        // code looked up from its ISO string, or the fixed fallback. Example: a null code with a
        // known ISO string uses the lookup; if both are unknown, the fallback is used.
        Integer intCountryID = state.countryCode;

        // guess country ID by string, if unknown
        if (intCountryID == null) {
            intCountryID = CountryUtils.getCountryCodeFor(state.countryIso);
        }

        if (intCountryID == null) {
            // fallback
            intCountryID = Integer.valueOf(62);
        }

        // prepare parameters for later call dispatch
        final EventMessage.EventMessageBuilder builder = new EventMessage.EventMessageBuilder();

        builder.setActivation(correlationEntry.getEventActivation());
        builder.setEventType(correlationEntry.getEventType());
        builder.setPositionsFromLocations(locs, correctedBearing);
        builder.setSecurityToken(token);
        builder.setNetworkProperties(wrap);
        // The SMS correlation ID serves as the sequence number of the emergency request.
        builder.setSequenceNumber(correlationEntry.getSmsCorrelationId());
        builder.setAccountId(accountID);
        builder.setSensorData(correlationEntry.getNetworkData());
        builder.setCountryCode(intCountryID);

        final EventMessage event = builder.build();

        Logger.verbose("EmergencyCallRequest", "CountryCode: " + event.getCountryCode());

        return event;
    }

    @Override
    public NetworkMessage createLocationRequest(final EmergencySignalSource dispatcher, final CorrelationEntry correlationEntry, final RoutingEmergencyResponse response, final long abortTimestamp) {
        // get parameter for live location update request
        final ServiceLocator locator = ServiceLocator.INSTANCE;
        // The entry's user account ID must be non-null, or intValue() throws NullPointerException
        // before any message is built. The same ID selects both the account ID and the token, so
        // the two stay paired.
        final String accountID = locator.getData().getAccountIdFor(correlationEntry.getUserAccountId().intValue());
        final String securityToken = locator.getData().getSecurityTokenFor(correlationEntry.getUserAccountId().intValue());
        final SignalStrengthWrapper signal = dispatcher.getSignalStrength();
        // The network category is read from the context at build time, next to the signal strength
        // from the source.
        final NetworkCategory category = NetworkCategory.fromContext(this.context);

        // create live location update request
        final NetworkMessage.NetworkMessageBuilder builder = new NetworkMessage.NetworkMessageBuilder();

        builder.setAccountId(accountID);
        builder.setSecurityToken(securityToken);
        builder.setNetworkClass(category);
        builder.setNetworkProperties(signal);
        // Passed through as given; nothing here compares it with the current time.
        builder.setAbortTimestamp(abortTimestamp);
        // The response must be non-null; its event ID links this message to the event reported by
        // the first request.
        builder.setEventId(response.getEventId());
        builder.setSequenceNumber(correlationEntry.getSmsCorrelationId());

        final NetworkMessage event = builder.build();

        return event;
    }

    @Override
    public PositionMessage createPositionRequest(final EmergencySignalSource source, final CorrelationEntry correlationEntry, final RoutingEmergencyResponse response, final int sourceID) {
        // prepare location update information
        final ServiceLocator locator = ServiceLocator.INSTANCE;
        // Same precondition as in createLocationRequest: the entry must carry a non-null user
        // account ID.
        final String accountID = locator.getData().getAccountIdFor(correlationEntry.getUserAccountId().intValue());
        final String securityToken = locator.getData().getSecurityTokenFor(correlationEntry.getUserAccountId().intValue());
        final LocationWrapperVO[] locArray = source.getLocations(3, false);
        // Example: with three fixes, the bearing uses all three, but only locArray[0] becomes the
        // position; with a null or empty array this stays null.
        final LocationWrapperVO[] oneLocationArray = locArray != null && locArray.length > 0 ? new LocationWrapperVO[] { locArray[0] } : null;

        final SignalStrengthWrapper signal = source.getSignalStrength();
        final NetworkCategory category = NetworkCategory.fromContext(this.context);

        // prepare GPS data
        final short bearing = AbstractLocationGuardian.getBearing(locArray);
        final short correctedBearing = AbstractLocationGuardian.applyDeclination(bearing, locArray);

        final LocationSample[] samples = LocationSample.fromVos(oneLocationArray, correctedBearing);

        final PositionMessage.PositionMessageBuilder positionBuilder = new PositionMessage.PositionMessageBuilder();

        positionBuilder.setAccountId(accountID);
        positionBuilder.setSecurityToken(securityToken);
        // The position is null when no sample could be built, for example when the source had no
        // fixes.
        positionBuilder.setPosition(samples != null && samples.length > 0 ? samples[0] : null);
        positionBuilder.setNetworkClass(category);
        positionBuilder.setEventId(response.getEventId());
        positionBuilder.setNetworkProperties(signal);
        positionBuilder.setSequenceNumber(correlationEntry.getSmsCorrelationId());

        final PositionMessage event = positionBuilder.build();

        return event;
    }

}
