package de.weltalor.umd.core.domain.sensor.session;

import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.accessory.sensor.AccessoryInteractionPrepare;
import de.weltalor.umd.data.db.event.UserAccount;

/**
 * The session with the connected sensor, seen from the account side: which account the sensor
 * connection currently runs for.
 */
public final class SensorSession {

    private static final SensorSession INSTANCE = new SensorSession();

    private SensorSession() {
        // singleton
    }

    public static SensorSession getInstance() {
        return INSTANCE;
    }

    /**
     * @return login of the account the sensor connection runs for, or <code>null</code> while no
     *         sensor is connected
     */
    public String getLogin() {
        AccessoryInteractionPrepare prepare = AccessoryCommunicationManager.getInstance().getPrepare();
        UserAccount user = prepare != null ? prepare.getCurrentUser() : null;
        return user != null ? user.getLogin() : null;
    }
}
