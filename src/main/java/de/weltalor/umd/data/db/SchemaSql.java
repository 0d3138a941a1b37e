package de.weltalor.umd.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.util.Logger;

/**
 * Schema of the emergency tables and of the view EmergencyDataView, which live in the Room database
 * file beside Room's own tables Account, Sensor, SupportLog and SensorAction. Room runs
 * statement1..statement9 when it creates the file (AppRepository's callback); UmdDbAdapter opens
 * the same file through this helper.
 */
public class SchemaSql extends SQLiteOpenHelper {

	private static final String TAG = "SchemaSql";

	/**
	 * The file and version of the Room database (AppRepository, DataBase_Impl).
	 */
	public static final String DATABASE_NAME = "emergencyhelper.db";

	public static final int DATABASE_VERSION = 4;

	/**
	 * Signal information stored with an event or a position update.
	 */
	public static final String statement1 = "CREATE TABLE IF NOT EXISTS NetworkData ("
			+ "NetworkDataId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ "NetworkType INTEGER, "
			+ "NetworkStrength REAL)";

	/**
	 * Locations of events and position updates; AddressString is filled in later by the event log.
	 */
	public static final String statement2 = "CREATE TABLE IF NOT EXISTS LocationData ("
			+ "LocationDataId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ "LocationDate INTEGER, "
			+ "Provider TEXT, "
			+ "Longitude REAL, "
			+ "Latitude REAL, "
			+ "Accuracy REAL, "
			+ "AddressString TEXT)";

	/**
	 * Emergency events. UserAccountId is the Sid of the account, VehicleRegistrationMark its licence
	 * plate, EventNumber the sequence (firmware version), CrashState the crash index.
	 */
	public static final String statement3 = "CREATE TABLE IF NOT EXISTS EmergencyEvent ("
			+ "EmergencyEventId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ "UserAccountId INTEGER, "
			+ "NetworkDataId INTEGER, "
			+ "EventDate INTEGER, "
			+ "EventNumber INTEGER, "
			+ "SMSCorrelationID INTEGER, "
			+ "CrashState INTEGER, "
			+ "EventActivationID INTEGER, "
			+ "EventContextID INTEGER, "
			+ "IsCancelled INTEGER DEFAULT 0, "
			+ "VehicleRegistrationMark TEXT, "
			+ "FOREIGN KEY(NetworkDataId) REFERENCES NetworkData(NetworkDataId) ON UPDATE NO ACTION ON DELETE SET NULL)";

	/**
	 * The locations of an event in their order.
	 */
	public static final String statement4 = "CREATE TABLE IF NOT EXISTS EmergencyLocationCorrelation ("
			+ "EmergencyEventId INTEGER NOT NULL, "
			+ "LocationDataId INTEGER, "
			+ "PositionOrder INTEGER, "
			+ "FOREIGN KEY(EmergencyEventId) REFERENCES EmergencyEvent(EmergencyEventId) ON UPDATE NO ACTION ON DELETE CASCADE, "
			+ "FOREIGN KEY(LocationDataId) REFERENCES LocationData(LocationDataId) ON UPDATE NO ACTION ON DELETE CASCADE)";

	/**
	 * Position updates sent while an emergency runs.
	 */
	public static final String statement5 = "CREATE TABLE IF NOT EXISTS PositionUpdate ("
			+ "PositionUpdateId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ "EmergencyEventId INTEGER NOT NULL, "
			+ "PositionOrder INTEGER, "
			+ "LocationDataId INTEGER, "
			+ "NetworkDataId INTEGER, "
			+ "EventDate INTEGER, "
			+ "FOREIGN KEY(EmergencyEventId) REFERENCES EmergencyEvent(EmergencyEventId) ON UPDATE NO ACTION ON DELETE CASCADE, "
			+ "FOREIGN KEY(LocationDataId) REFERENCES LocationData(LocationDataId) ON UPDATE NO ACTION ON DELETE SET NULL, "
			+ "FOREIGN KEY(NetworkDataId) REFERENCES NetworkData(NetworkDataId) ON UPDATE NO ACTION ON DELETE SET NULL)";

	/**
	 * One row per event and location; the column names carry the prefix of the table they come
	 * from (UmdDbAdapter.emergencyDataColumns, EmergencyEventDataVO, NetworkDataVO,
	 * EmergencyCorrelationLocationVO, LocationDataVO).
	 */
	public static final String statement6 = "CREATE VIEW IF NOT EXISTS EmergencyDataView AS SELECT "
			+ "e.EmergencyEventId AS Event_EmergencyEventId, "
			+ "e.UserAccountId AS Event_UserAccountId, "
			+ "e.NetworkDataId AS Event_NetworkDataId, "
			+ "e.EventDate AS Event_EventDate, "
			+ "e.EventNumber AS Event_EventNumber, "
			+ "e.SMSCorrelationID AS Event_SMSCorrelationID, "
			+ "e.CrashState AS Event_CrashState, "
			+ "e.EventActivationID AS Event_EventActivationID, "
			+ "e.EventContextID AS Event_EventContextID, "
			+ "e.IsCancelled AS Event_IsCancelled, "
			+ "e.VehicleRegistrationMark AS Event_VehicleRegistrationMark, "
			+ "c.EmergencyEventId AS Correlation_EmergencyEventId, "
			+ "c.LocationDataId AS Correlation_LocationDataId, "
			+ "c.PositionOrder AS Correlation_PositionOrder, "
			+ "n.NetworkDataId AS Network_NetworkDataId, "
			+ "n.NetworkType AS Network_NetworkType, "
			+ "n.NetworkStrength AS Network_NetworkStrength, "
			+ "l.LocationDataId AS Location_LocationDataId, "
			+ "l.LocationDate AS Location_LocationDate, "
			+ "l.Provider AS Location_Provider, "
			+ "l.Longitude AS Location_Longitude, "
			+ "l.Latitude AS Location_Latitude, "
			+ "l.Accuracy AS Location_Accuracy, "
			+ "l.AddressString AS Location_AddressString "
			+ "FROM EmergencyEvent e "
			+ "LEFT JOIN EmergencyLocationCorrelation c ON c.EmergencyEventId = e.EmergencyEventId "
			+ "LEFT JOIN NetworkData n ON n.NetworkDataId = e.NetworkDataId "
			+ "LEFT JOIN LocationData l ON l.LocationDataId = c.LocationDataId";

	public static final String statement7 = "CREATE INDEX IF NOT EXISTS emergency_event_date ON EmergencyEvent (EventDate)";

	public static final String statement8 = "CREATE INDEX IF NOT EXISTS emergency_location_event ON EmergencyLocationCorrelation (EmergencyEventId)";

	public static final String statement9 = "CREATE INDEX IF NOT EXISTS position_update_event ON PositionUpdate (EmergencyEventId)";

	private static final String[] STATEMENTS = {statement1, statement2, statement3, statement4, statement5,
			statement6, statement7, statement8, statement9};

	public SchemaSql(final Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Room opens the same file in write-ahead-logging mode.
		setWriteAheadLoggingEnabled(true);
	}

	/**
	 * Runs only for a file that Room has not created; creates the emergency tables.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		for (final String statement : STATEMENTS) {
			db.execSQL(statement);
		}
	}

	/**
	 * Schema changes are Room's migrations (DatabaseMigrations).
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		this.openRoomDatabase();
		return super.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		this.openRoomDatabase();
		return super.getWritableDatabase();
	}

	/**
	 * Lets Room create or migrate the file first, so this helper finds it at Room's version.
	 */
	private void openRoomDatabase() {
		try {
			ServiceLocator.INSTANCE.getData().getDatabase().getOpenHelper().getWritableDatabase();
		} catch (final Exception e) {
			Logger.errorWithThrowable(TAG, e.getMessage(), e);
		}
	}
}
