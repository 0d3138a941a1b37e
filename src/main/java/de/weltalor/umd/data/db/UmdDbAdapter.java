/*
 * Keeps one SQLite database behind a process-wide singleton and splits access into one inner
 * object per table: accounts, sensors, sensor-action links, emergency events, location, network
 * and position-update rows, and a combined emergency view. Each access object builds ContentValues
 * or selection strings and goes through the adapter's shared query, insert, update and delete
 * helpers. These helpers open the readable or writable handle on demand and close the writable one
 * after each standalone write. Multi-row saves chain writes with a DbOperation marker, so the
 * first write begins a transaction and the last commits it. Signal info and locations are inserted
 * before the rows that reference their new ids, while the access objects take a shared read lock
 * around queries and the write lock around writes. getInstance must first be called with a
 * non-null Context; until then it returns null.
 */
package de.weltalor.umd.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.CorrelationIds;
import de.weltalor.umd.data.db.event.EventHolder;
import de.weltalor.umd.data.db.event.EventPosition;
import de.weltalor.umd.data.db.event.EventPositionImpl;
import de.weltalor.umd.data.db.event.LocationData;
import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.SignalInfo;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.emergency3.EmergencyEventException;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.SensorStatus;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

public class UmdDbAdapter
{
	private static final String TAG = "UmdDbAdapter";
	
	public static enum UserFilter
	{
		ServerAccountId, AliasName
		
	}
	
	/**
	 * Marks a write's place in a chain of writes that share one connection. NO_TRANSACTION opens,
	 * writes and closes. START_TRANSACTION opens and begins a transaction. IN_TRANSACTION only
	 * writes on the connection left open. END_TRANSACTION writes, marks success, ends and closes.
	 * A chain therefore has to begin with START and finish with END while one thread holds the
	 * write lock.
	 */
	private enum DbOperation
	{
		NO_TRANSACTION, START_TRANSACTION, IN_TRANSACTION, END_TRANSACTION
		
	}
	
	/**
	 * Volatile so the second check in getInstance sees a fully built adapter; because dbHelper is
	 * assigned before this field, a thread that sees the instance also sees the helper.
	 */
	private static volatile UmdDbAdapter instance;
	
	/**
	 * Projection for Sensor rows; cursor column indices follow this order.
	 */
	private static final String[] sensorColumns = {"Sid", "AccountSid", "RegistrationDate", "HardwareVersion", "FirmwareVersionMajor", "FirmwareVersionMinor", "ProtocolVersion", "MacAddress", "State", "RegisteredInBackend"};
	
	/**
	 * Projection on EmergencyDataView, with each name carrying a prefix for its part of the view;
	 * queryAll sorts on Event_EventDate.
	 */
	private static final String[] emergencyDataColumns = {"Event_EmergencyEventId", "Event_UserAccountId", "Event_NetworkDataId",
		"Event_EventDate", "Event_EventNumber", "Event_SMSCorrelationID", "Event_CrashState", "Event_EventActivationID",
		"Event_EventContextID", "Event_IsCancelled", "Correlation_EmergencyEventId", "Correlation_LocationDataId", "Correlation_PositionOrder",
		"Event_VehicleRegistrationMark", "Network_NetworkDataId", "Network_NetworkType", "Network_NetworkStrength",
		"Location_LocationDataId", "Location_LocationDate", "Location_Provider", "Location_Longitude", "Location_Latitude", "Location_Accuracy", "Location_AddressString"};
	
	/**
	 * Projection for Account rows shared by most account lookups.
	 */
	private static final String[] accountColumns = {"Sid", "AccountId", "Type", "MainAccountSid", "LicensePlate", "Alias", "ValidFrom",  "State"};
	

	/**
	 * Static because it is created once, with the first non-null Context; every open call below
	 * gets its database handles from it.
	 */
	private static SchemaSql dbHelper;
	
	/**
	 * Cached writable handle, fetched again by openWritableDatabase once closed; a transaction
	 * chain relies on it staying open between its START and END writes.
	 */
	private SQLiteDatabase writableDatabase;
	
	/**
	 * Cached read handle for queries; closeDatabase does not close it.
	 */
	private SQLiteDatabase readableDatabase;
	
	private final EmergencyEventAccess emergencyEventAccess;
	
	private final AccountAccess accountAccess;
	
	private final SensorAccess sensorAccess;
	
	private final NetworkDataAccess networkDataAccess;

	private final LocationDataAccess locationDataAccess;
	
	private final PositionUpdateAccess positionUpdateAccess;
	
	private final CorrelationAccess correlationAccess;
	
	private final EmergencyDataAccess emergencyDataAccess;
	
	private final SensorActionAccess sensorActionAccess;
	
	/**
	 * Both locks come from one ReentrantReadWriteLock, so queries can run together while a write
	 * runs alone. Reentrancy lets a method holding the write lock call another write-locked
	 * method, as PositionUpdateAccess.save does with NetworkDataAccess.save.
	 */
	private final Lock readLock;
	
	private final Lock writeLock;
	

	/**
	 * Private, so instances come only from getInstance; the access objects are inner classes and
	 * reach the shared handles, locks and helpers through this adapter.
	 */
	private UmdDbAdapter()
	{

		super();
		
		emergencyEventAccess = new EmergencyEventAccess();
		
		accountAccess = new AccountAccess();
		
		sensorAccess = new SensorAccess();
		
		networkDataAccess = new NetworkDataAccess();
		
		locationDataAccess = new LocationDataAccess();
		
		positionUpdateAccess = new PositionUpdateAccess();
		
		correlationAccess = new CorrelationAccess();
		
		emergencyDataAccess = new EmergencyDataAccess();
		
		sensorActionAccess = new SensorActionAccess();
		
		final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
		this.readLock = readWriteLock.readLock();
		this.writeLock = readWriteLock.writeLock();
		
	}

	/**
	 * Shortcut for queries with no grouping, ordering or limit.
	 */
	private Cursor queryBasic(final boolean pDistinct, final String pTable, final String[] pColumns, final String pSelection, final String[] pSelectionArgs) throws EmergencyEventException
	{
		return this.queryInternal(pDistinct, pTable, pColumns, pSelection, pSelectionArgs, null, null, null);
	}
	

	/**
	 * Callers hold the read lock only while the query runs, so the cursor's rows are read in here;
	 * a write that closes the database afterwards leaves them readable. The caller must close the
	 * cursor. SQL failures are logged and rethrown as EmergencyEventException.
	 */
	private Cursor queryInternal(final boolean pDistinct, final String pTable, final String[] pColumns, final String pSelection, final String[] pSelectionArgs, final String pGroupBy, final String pOrderBy, final String pLimit) throws EmergencyEventException
	{
		try
		{
			// The read handle is opened lazily; pGroupBy goes into the group-by slot and the
			// having clause is always null.
			this.openReadableDatabase();
			final Cursor cursor = this.readableDatabase.query(pDistinct, pTable, pColumns, pSelection, pSelectionArgs, pGroupBy, null, pOrderBy, pLimit);
			cursor.getCount();
			return cursor;
		}
		catch (SQLException e)
		{
			Logger.errorWithThrowable(TAG, e.getMessage(), e);
			throw new EmergencyEventException(e);
			
		}

	}

	/**
	 * Double-checked lazy creation. A null Context never builds the adapter: it returns the
	 * existing instance, or null if none exists yet. Once the instance exists, later Contexts are
	 * ignored.
	 */
	public static UmdDbAdapter getInstance(final Context pContext)
	{
		if (instance == null && pContext != null)
		{
			synchronized (UmdDbAdapter.class)
			{
				if (instance == null)
				{
					dbHelper = new SchemaSql(pContext);
					instance = new UmdDbAdapter();
					
				}
				
			}
			
		}
		
		return instance;
		
	}
	
	/**
	 * Standalone update that opens the writable handle, writes and closes it in one call; returns
	 * the number of rows changed.
	 */
	private final Integer update(final String pTable, final ContentValues pValues, final String pWhere, final String[] pArgs)
	{
		return this.updateWithOperation(pTable, pValues, pWhere, pArgs, DbOperation.NO_TRANSACTION);
		
	}

	@SneakyThrows
	private Integer updateWithOperation(final String pTable, final ContentValues pValues, final String pWhere, final String[] pArgs, final DbOperation pDbOperation)
	{
		Integer affectedRows = null;
		try
		{
			// Only a standalone write or the first write of a chain opens the handle.
			// IN_TRANSACTION and END_TRANSACTION assume the connection that a START call left
			// open.
			if (pDbOperation == DbOperation.NO_TRANSACTION || pDbOperation == DbOperation.START_TRANSACTION)
			{
				this.openWritableDatabase();
				
				if (pDbOperation == DbOperation.START_TRANSACTION)
				{
					this.writableDatabase.beginTransaction();
					
				}
				
			}
			
			affectedRows = this.writableDatabase.update(pTable, pValues, pWhere, pArgs);
			
			// Marking success before endTransaction is what commits the chain. If the update above
			// throws, this is skipped, and the endTransaction in finally rolls back every write
			// since START.
			if (pDbOperation == DbOperation.END_TRANSACTION)
			{
				this.writableDatabase.setTransactionSuccessful();
				
			}

		}
		catch (SQLException e)
		{
			Logger.errorWithThrowable(TAG, e.getMessage(), e);
			throw new EmergencyEventException(e);
			
		}
		finally
		{
			// Runs on success and failure alike, so a standalone or closing write does not leave
			// the handle open. Close errors are only logged so they don't replace the result or
			// the original exception.
			if (pDbOperation == DbOperation.NO_TRANSACTION || pDbOperation == DbOperation.END_TRANSACTION)
			{
				if (pDbOperation == DbOperation.END_TRANSACTION)
				{
					this.writableDatabase.endTransaction();
					
				}
				
				try
				{
					this.closeDatabase();					
				}
				catch(Exception ex)
				{
					Logger.errorWithThrowable(TAG, ex.getMessage(), ex);
				}
				
			}
			
		}

		return affectedRows;
	}
	
	@SneakyThrows
	private final Integer delete(final String pTable, final String pWhere, final String[] pArgs)
	{
		Integer affectedRows = null;
		try
		{
			
			this.openWritableDatabase();
			affectedRows = this.writableDatabase.delete(pTable, pWhere, pArgs);

		}
		catch (SQLException e)
		{
			Logger.errorWithThrowable(TAG, e.getMessage(), e);
			throw new EmergencyEventException(e);
			
		}
		finally
		{		
			try
			{
				this.closeDatabase();					
			}
			catch(Exception ex)
			{
				Logger.errorWithThrowable(TAG, ex.getMessage(), ex);
			}
				
		}

		return affectedRows;
	}
	
	/**
	 * Same DbOperation protocol as updateWithOperation. Returns the row id from
	 * SQLiteDatabase.insert, which reports a failed insert as -1 instead of throwing, so callers
	 * test for id >= 0 or for -1.
	 */
	@SneakyThrows
	private final Long insertWithOperation(final String pTable, final ContentValues pValues, final DbOperation pDbOperation)
	{
		Long id = null;
		try
		{
			if (pDbOperation == DbOperation.NO_TRANSACTION || pDbOperation == DbOperation.START_TRANSACTION)
			{
				this.openWritableDatabase();
				
				if (pDbOperation == DbOperation.START_TRANSACTION)
				{
					this.writableDatabase.beginTransaction();
					
				}
				
			}

			id = this.writableDatabase.insert(pTable, null, pValues);
			
			if (pDbOperation == DbOperation.END_TRANSACTION)
			{
				this.writableDatabase.setTransactionSuccessful();
				
			}

		}
		catch (SQLException e)
		{
			Logger.errorWithThrowable(TAG, e.getMessage(), e);
			throw new EmergencyEventException(e);
			
		}
		finally
		{
			if (pDbOperation == DbOperation.NO_TRANSACTION || pDbOperation == DbOperation.END_TRANSACTION)
			{
				if (pDbOperation == DbOperation.END_TRANSACTION)
				{
					this.writableDatabase.endTransaction();
					
				}
				
				try
				{
					this.closeDatabase();					
				}
				catch(Exception ex)
				{
					Logger.errorWithThrowable(TAG, ex.getMessage(), ex);
				}

			}
			
		}
		
		return id;
		
	}
	
	public SensorActionAccess getSensorActionAccess()
	{
		return this.sensorActionAccess;
		
	}

	public SensorAccess getSensorAccess()
	{
		return sensorAccess;
		
	}
	
	public AccountAccess getAccountAccess()
	{
		return this.accountAccess;
		
	}

	/**
	 * Reuses the cached handle while it is open, else asks the helper again.
	 */
	public void openReadableDatabase()
	{
		if (this.readableDatabase == null || !this.readableDatabase.isOpen())
		{
			this.readableDatabase = dbHelper.getReadableDatabase();
			
		}
		
	}
	
	/**
	 * Foreign keys are switched on each time a new handle is obtained, because SQLite keeps that
	 * setting per connection, not in the database file.
	 */
	protected void openWritableDatabase()
	{
		if (this.writableDatabase == null || !this.writableDatabase.isOpen())
		{
			this.writableDatabase = dbHelper.getWritableDatabase();
			this.enableForeignKeys();
			
		}
		
	}
	
	/**
	 * Closes only the writable handle; the read handle stays cached until it is found closed.
	 */
	protected void closeDatabase()
	{
		if (this.writableDatabase != null && this.writableDatabase.isOpen())
		{
			this.writableDatabase.close();
			
		}		
		
	}
	

	protected Long enableForeignKeys()
	{
		Long ret = null;
		try
		{
			this.writableDatabase.execSQL("PRAGMA foreign_keys = ON;");
			Cursor c = this.writableDatabase.rawQuery("PRAGMA foreign_keys", null);
			if (c != null && c.moveToNext())
			{
				ret = c.getLong(0);

			}
			c.close();
		}
		catch (Exception ex)
		{
			
		}
		
		return ret;
		
	}
	
	public EmergencyDataAccess getEmergencyDataAccess()
	{
		return this.emergencyDataAccess;
		
	}
	
	public EmergencyEventAccess getEmergencyEventAccess()
	{
		return this.emergencyEventAccess;
		
	}
	
	public CorrelationAccess getCorrelationAccess()
	{
		return this.correlationAccess;
		
	}
	
	public LocationDataAccess getLocationDataAccess()
	{
		return this.locationDataAccess;
		
	}
	
	public NetworkDataAccess getNetworkDataAccess()
	{
		return this.networkDataAccess;
		
	}
	
	public PositionUpdateAccess getPositionUpdateAccess()
	{
		return this.positionUpdateAccess;
		
	}
	
	/**
	 * Read-only access to the joined EmergencyDataView.
	 */
	public class EmergencyDataAccess
	{
		private EmergencyDataAccess()
		{
			super();
			
		}
		
		/**
		 * Returns every view row, newest Event_EventDate first, with no filter or limit; the
		 * caller closes the cursor.
		 */
		public Cursor queryAll() throws EmergencyEventException
		{
			Cursor ret = null;
			
			readLock.lock();
			try
			{
				
				ret = queryInternal(false, "EmergencyDataView", emergencyDataColumns, null, null, null, "Event_EventDate DESC", null);
				
			}
			finally
			{
				readLock.unlock();
				
			}
			
			return ret;
			
		}
		
	}
	
	/**
	 * Writes NetworkData rows from SignalInfo objects; save is protected and is called from the
	 * event and position-update saves.
	 */
	public class NetworkDataAccess
	{
		private ContentValues buildValues(final SignalInfo pSignalInfo)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("NetworkType", pSignalInfo.getNetworkType());
			ret.put("NetworkStrength", pSignalInfo.getNetworkStrength());
			
			return ret;
			
		}

		private NetworkDataAccess()
		{
			super();
			
		}
		
		/**
		 * Inserts the row under the given DbOperation and stores the new id back on the
		 * SignalInfo, so the event or position-update row written next in the same chain can
		 * reference it. A failed insert stores -1, and a null SignalInfo writes nothing and
		 * returns null.
		 */
		protected SignalInfo save(final SignalInfo pSignalInfo, final DbOperation pDbOperation)
		{
			if (pSignalInfo != null)
			{
				Integer id = null;
				writeLock.lock();
				try
				{
					final ContentValues values = this.buildValues(pSignalInfo);
					final Long result = insertWithOperation("NetworkData", values, pDbOperation);
					
					if (result != null)
					{
						id = result.intValue();
						
					}

					pSignalInfo.setNetworkDataId(id);
					
				}
				finally
				{
					writeLock.unlock();
					
				}

			}
			
			return pSignalInfo;
			
		}
		
	}
	
	/**
	 * Writes EmergencyLocationCorrelation rows that link an emergency event to a location row with
	 * a PositionOrder.
	 */
	public class CorrelationAccess
	{
		
		private CorrelationAccess()
		{
			super();
			
		}
		
		private final ContentValues buildValues(final EventPosition pEntry)
		{
			final ContentValues ret = new ContentValues();
			ret.put("EmergencyEventId", pEntry.getEmergencyEventId());
			ret.put("LocationDataId", pEntry.getLocationDataId());
			ret.put("PositionOrder", pEntry.getPositionOrder());
			
			return ret;
		}
		
		/**
		 * Each entry is inserted with the same pDbOperation. saveCorrelations calls this with one
		 * entry at a time and picks END_TRANSACTION only for the last one.
		 */
		protected void saveAll(final DbOperation pDbOperation, final EventPosition ... pEntry)
		{
			if (pEntry != null && pEntry.length > 0)
			{
				writeLock.lock();
				try
				{
					for(int i=0;i<pEntry.length;i++)
					{
						final ContentValues values = this.buildValues(pEntry[i]);
						insertWithOperation("EmergencyLocationCorrelation", values, pDbOperation);
					}
					
				}
				finally
				{					
					writeLock.unlock();					
				}
			}
		}
	}
	
	/**
	 * Stores a PositionUpdate row for an event, together with its optional SignalInfo and
	 * LocationData, inside one transaction when more than one row is written.
	 */
	public class PositionUpdateAccess
	{
		
		private PositionUpdateAccess()
		{
			super();
			
		}
		
		/**
		 * For each foreign key, the id on the nested object wins when set, else the entry's own id
		 * field. The nested ids are the ones the network and location inserts in save have just
		 * stored.
		 */
		private final ContentValues buildValues(final EventHolder pEntry)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("EmergencyEventId", (pEntry.getEmergencyEvent() != null && pEntry.getEmergencyEvent().getEmergencyEventId() != null) ? pEntry.getEmergencyEvent().getEmergencyEventId() : pEntry.getEmergencyEventId());
			ret.put("PositionOrder", pEntry.getPositionOrder());
			ret.put("LocationDataId", (pEntry.getLocationData() != null && pEntry.getLocationData().getLocationDataId() != null) ? pEntry.getLocationData().getLocationDataId() : pEntry.getLocationDataId());
			ret.put("NetworkDataId", (pEntry.getSignalInfo() != null && pEntry.getSignalInfo().getNetworkDataId() != null) ? pEntry.getSignalInfo().getNetworkDataId() : pEntry.getNetworkDataId());
			ret.put("EventDate", pEntry.getEventDate());
			
			return ret;
			
		}
		
		/**
		 * Returns pEntry when the insert gave a row id >= 0, else null, so the -1 failure value
		 * maps to null.
		 */
		private final EventHolder saveInternal(final EventHolder pEntry, final DbOperation pDbOperation)
		{
			EventHolder ret = null;
			final ContentValues values = this.buildValues(pEntry);
			final Long result = insertWithOperation("PositionUpdate", values, pDbOperation);
			
			if (result.longValue() >= 0)
			{
				ret = pEntry;
				
			}

			return ret;

		}
		
		/**
		 * Requires an attached emergency event; otherwise nothing is written and null is returned.
		 * The chain by case: signal and location give START, IN, END; location only or signal only
		 * give START, END; neither gives one NO_TRANSACTION insert.
		 */
		public EventHolder save(final EventHolder pEntry)
		{			
			EventHolder ret = null;
			if (pEntry != null && pEntry.getEmergencyEvent() != null)
			{
				writeLock.lock();
				try
				{
					DbOperation dbOperation = DbOperation.NO_TRANSACTION;
					
					//save SignalInfo
					if (pEntry.getSignalInfo() != null)
					{
						// Started here, the transaction stays open on the writable handle until
						// the position insert commits it.
						getNetworkDataAccess().save(pEntry.getSignalInfo(), DbOperation.START_TRANSACTION);
						dbOperation = DbOperation.IN_TRANSACTION;
						
					}
					
					//save LocationData
					if (pEntry.getLocationData() != null)
					{
						// The location write begins the transaction itself only when no SignalInfo
						// did.
						dbOperation = (dbOperation == DbOperation.NO_TRANSACTION) ? DbOperation.START_TRANSACTION : DbOperation.IN_TRANSACTION;
						getLocationDataAccess().saveAll(dbOperation, pEntry.getLocationData());
						
						pEntry.setLocationData(pEntry.getLocationData());
						dbOperation = DbOperation.END_TRANSACTION;
						
					}
					else if (dbOperation == DbOperation.IN_TRANSACTION)
					{
						// the transaction started for the SignalInfo has to be finished here
						dbOperation = DbOperation.END_TRANSACTION;
						
					}
					
					//save current event
					ret = this.saveInternal(pEntry, dbOperation);					
					
				}
				finally
				{					
					writeLock.unlock();					
				}

			}
			return ret;
			
		}
		
	}
	
	public class LocationDataAccess
	{
		private LocationDataAccess()
		{
			super();
			
		}
		
		/**
		 * Holds only AddressString, so update leaves date, provider, coordinates and accuracy as
		 * stored.
		 */
		private ContentValues buildAddressValues(final LocationData pLocationData)
		{
			final ContentValues ret = new ContentValues();
			ret.put("AddressString", pLocationData.getAddressString());
			
			return ret;
		}
		
		/**
		 * Spreads a NO_TRANSACTION request over a list. One element stays standalone, while three
		 * elements at indices 0, 1 and 2 get START, IN and END. Any other request is passed
		 * through unchanged for every element, so the caller's chain controls begin and end.
		 */
		private DbOperation resolveOperation(final DbOperation pDbOperation, final int pIndex, final int pElemnts)
		{
			DbOperation ret = pDbOperation;
			
			if (pDbOperation == DbOperation.NO_TRANSACTION)
			{
				if (pElemnts == 1)
				{
					ret = DbOperation.NO_TRANSACTION;
					
				}
				else if (pIndex == 0)
				{
					ret = DbOperation.START_TRANSACTION;
					
				}
				else if (pIndex == pElemnts - 1)
				{
					ret = DbOperation.END_TRANSACTION;
					
				}
				else
				{
					ret = DbOperation.IN_TRANSACTION;
					
				}

			}
			
			return ret;
			
		}
		
		private String getLocationWhere()
		{
			return String.format("%s = ?", "LocationDataId");
			
		}
		
		/**
		 * A null LocationData gives a row whose columns are all null, instead of being skipped.
		 */
		private ContentValues buildLocationValues(final LocationData pLocationData)
		{
			final ContentValues ret = new ContentValues();
			ret.put("LocationDate", (pLocationData != null) ? pLocationData.getLocationDate() : null);
			ret.put("Provider", (pLocationData != null) ? pLocationData.getProvider() : null);
			ret.put("Longitude", (pLocationData != null) ? pLocationData.getLongitude() : null);
			ret.put("Latitude", (pLocationData != null) ? pLocationData.getLatitude() : null);
			ret.put("Accuracy", (pLocationData != null) ? pLocationData.getAccuracy() : null);
			ret.put("AddressString", (pLocationData != null) ? pLocationData.getAddressString() : null);
			
			return ret;
			
		}
		
		/**
		 * Inserts each element and stores the new id on its LocationData, the -1 failure value
		 * included; a null element still inserts an all-null row. A null or empty list writes
		 * nothing, leaving any chain the caller opened as it was.
		 */
		protected void saveList(final DbOperation pDbOperation, final List<LocationData> pData)
		{
			if (pData != null && pData.size() > 0)
			{
				writeLock.lock();
				try
				{					
					final int elements = pData.size();				
					for (int i = 0; i < elements; i++)
					{
						DbOperation dbOperation = this.resolveOperation(pDbOperation, i, elements);						
						LocationData locationData = pData.get(i);
						Long id = null;
						
						final ContentValues values = this.buildLocationValues(locationData);														
						final Long result = insertWithOperation("LocationData", values, dbOperation);
						
						if (result != null)
						{
							id = result;
							
						}
						
						if (locationData != null)
						{
							locationData.setLocationDataId((id != null) ? id.intValue() : null);
							
						}

					}
					
				}
				finally
				{					
					writeLock.unlock();					
				}
				
			}
			
		}
		
		/**
		 * Varargs wrapper around saveList; a single element with NO_TRANSACTION is inserted
		 * standalone.
		 */
		public void saveAll(final DbOperation pDbOperation, final LocationData ... pData)
		{
			this.saveList(pDbOperation, (pData != null ? Arrays.asList(pData) : null));
			
		}
		

		/**
		 * Rewrites only AddressString of the row with this LocationDataId. Returns the rows
		 * changed, or null when the object or its id is missing.
		 */
		public Integer update(LocationData pLocationData)
		{
			Integer updatedCount = null;
			
			if (pLocationData != null && pLocationData.getLocationDataId() != null)
			{
				writeLock.lock();
				try
				{				
					String sWhere = this.getLocationWhere();
					ContentValues values = this.buildAddressValues(pLocationData);
					
					updatedCount = UmdDbAdapter.this.update("LocationData", values, sWhere, new String[] {String.valueOf(pLocationData.getLocationDataId())});

				}
				finally
				{
					writeLock.unlock();
					
				}
				
			}
			
			return updatedCount;
			
		}

	}
	
	/**
	 * Manages SensorAction rows, each linking a sensor Sid to an account Sid.
	 */
	public class SensorActionAccess
	{
		/**
		 * Passed as the table argument, which gives an implicit join of Sensor as s with
		 * SensorAction as a; the where clause supplies the join condition.
		 */
		private final String joinSelection;
		
		/**
		 * Selects the account and sensor Sids from the SensorAction side.
		 */
		private final String[] joinColumns; 
		
		private SensorActionAccess()
		{
			super();
			this.joinSelection = String.format("%s %s, %s %s", "Sensor", "s", "SensorAction", "a");
			this.joinColumns = new String[]{ String.format("%s.%s", "a", "AccountSid"), String.format("%s.%s", "a", "SensorSid")};
			
		}
		

		/**
		 * Joins on s.Sid = a.SensorSid and filters the sensor by its MacAddress.
		 */
		private String getSensorActionWhere()
		{
			return String.format("%s.%s = %s.%s AND %s.%s = ?", "s", "Sid", "a", "SensorSid", "s", "MacAddress");
			
		}
		
		private ContentValues buildValues(final CorrelationIds pCorrelationId)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("SensorSid", pCorrelationId.getSensorSid());
			ret.put("AccountSid", pCorrelationId.getAccountSid());
			
			return ret;
			
		}
		
		/**
		 * DISTINCT drops duplicate (AccountSid, SensorSid) pairs. A null or empty address returns
		 * null without querying; a whitespace-only one is still queried.
		 */
		public Cursor findByMacAddress(final String pMacAddress) throws EmergencyEventException
		{
			Cursor ret = null;
			
			if (pMacAddress != null && !pMacAddress.isEmpty())
			{
				readLock.lock();
				try
				{
					ret = queryBasic(true, this.joinSelection, this.joinColumns, this.getSensorActionWhere(), new String[]{pMacAddress});
					
				}
				finally
				{
					readLock.unlock();					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * Removes links that match both Sids and returns true only when at least one row was
		 * deleted. A missing Sid returns false without a write.
		 */
		public boolean delete(final CorrelationIds pCorrelationId)
		{
			boolean ret = false;    
			if (pCorrelationId != null && pCorrelationId.getSensorSid() != null && pCorrelationId.getAccountSid() != null)
			{
				writeLock.lock();
				try
				{
					final String selection = String.format("%s = ? AND %s = ?", "SensorSid", "AccountSid");
					final int result = UmdDbAdapter.this.delete("SensorAction", selection, new String[]{String.valueOf(pCorrelationId.getSensorSid()), String.valueOf(pCorrelationId.getAccountSid())});
					if (result > 0)
					{
						ret = true;
						
					}

				}
				finally
				{
					writeLock.unlock();
					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * Returns true when the insert gave an id >= 0; the long here unboxes the Long returned by
		 * insertWithOperation.
		 */
		protected boolean insertInternal(final CorrelationIds pCorrelationId, final DbOperation pDbOperation)
		{
			boolean ret = false;
			if (pCorrelationId != null)
			{
				writeLock.lock();
				try
				{
					final ContentValues values = this.buildValues(pCorrelationId);
					final long id = insertWithOperation("SensorAction", values, pDbOperation);
					
					if ( id >= 0)
					{
						ret = true;
						
					}
					
				}
				finally
				{
					writeLock.unlock();
					
				}
  				
			}
			
			return ret;
			
		}
		
		public boolean insert(final CorrelationIds pCorrelationId)
		{
			return this.insertInternal(pCorrelationId, DbOperation.NO_TRANSACTION);
			
		}
		
	}
	
	/**
	 * Reads and writes Sensor rows, keyed by Sid, AccountSid or MacAddress.
	 */
	public class SensorAccess
	{
		private SensorAccess()
		{
			super();
			
		}
		
		private String getSidWhere()
		{
			return String.format("%s = ?", "Sid");
			
		}
		
		private String getAccountSidWhere()
		{
			return String.format("%s = ?", "AccountSid");
			
		}
		
		private String getMacAddressWhere()
		{
			return String.format("%s = ?", "MacAddress");
			
		}
		
		/**
		 * Leaves out Sid, so an insert gets a new Sid and an update keeps the row's own. State is
		 * stored as its integer value, so getState() must not be null.
		 */
		private ContentValues buildValues(final SensorEvent pSensorEvent)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("AccountSid", pSensorEvent.getAccountSid());
			ret.put("RegistrationDate", pSensorEvent.getRegistrationDate());
			ret.put("MacAddress", pSensorEvent.getMacAddress());
			ret.put("State", Integer.valueOf(pSensorEvent.getState().getValue()));
			ret.put("FirmwareVersionMajor", pSensorEvent.getFirmwareVersionMajor());
			ret.put("FirmwareVersionMinor", pSensorEvent.getFirmwareVersionMinor());
			ret.put("HardwareVersion", pSensorEvent.getHardwareVersion());
			ret.put("ProtocolVersion", pSensorEvent.getProtocolVersion());
			ret.put("RegisteredInBackend", pSensorEvent.getRegisteredInBackend());

			return ret;
			
		}
		
		/**
		 * Only the two firmware columns, for updateFirmware.
		 */
		private ContentValues buildFirmwareValues(final SensorEvent pSensorEvent)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("FirmwareVersionMajor", pSensorEvent.getFirmwareVersionMajor());
			ret.put("FirmwareVersionMinor", pSensorEvent.getFirmwareVersionMinor());

			return ret;
			
		}
		
		/**
		 * An address that is blank after trimming returns null without querying; the untrimmed
		 * value is the one matched.
		 */
		public Cursor findByMacAddress(final String pMacAddress) throws EmergencyEventException
		{
			Cursor ret = null;
			
			if (pMacAddress != null && pMacAddress.trim().length() > 0)
			{
				readLock.lock();
				try
				{
					ret = queryBasic(false, "Sensor", sensorColumns, this.getMacAddressWhere(), new String[]{pMacAddress});
					
				}
				finally
				{
					readLock.unlock();					
				}

			}
			
			return ret;
			
		}
		
		/**
		 * Deletes the row with this Sid; true when a row was removed, false with no write when the
		 * Sid is missing.
		 */
		public boolean delete(final SensorEvent pSensorEvent)
		{
			boolean ret = false;
			if (pSensorEvent != null && pSensorEvent.getSid() != null)
			{
				
				writeLock.lock();
				try
				{
					String[] args = new String[] {String.valueOf(pSensorEvent.getSid())};
					String sSelection = this.getSidWhere();
					
					int effectedRows = UmdDbAdapter.this.delete("Sensor", sSelection, args);
					
					if (effectedRows > 0)
					{
						ret = true;
						
					}					
					
				}
				finally
				{
					writeLock.unlock();
					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * Removes every sensor registered to the account's Sid; true when at least one row went.
		 */
		public boolean deleteSensorData(final UserAccount pAccount)
		{
			boolean ret = false;
			if (pAccount != null && pAccount.getSid() != null)
			{
				writeLock.lock();
				try
				{
					String[] args = new String[] {String.valueOf(pAccount.getSid())};
					String sWhere = this.getAccountSidWhere();
					int effectedRows = UmdDbAdapter.this.delete("Sensor", sWhere, args);
					
					if (effectedRows > 0)
					{
						ret = true;
						
					}					
					
				}
				finally
				{
					writeLock.unlock();
					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * An account Sid of -1 returns null without querying; otherwise all sensors of that
		 * account are returned.
		 */
		public Cursor findByAccountSid(final UserAccount pAccount) throws EmergencyEventException
		{
			Cursor ret = null;
			if (pAccount != null && pAccount.getSid().intValue() != -1)
			{
				readLock.lock();
				try
				{
					ret = queryBasic(false, "Sensor", sensorColumns, this.getAccountSidWhere(), new String[]{String.valueOf(pAccount.getSid())});
					
				}
				finally
				{
					readLock.unlock();					
				}

			}
			
			return ret;
			
		}
		
		/**
		 * Returns only MacAddress and AccountSid of sensors whose State equals SensorStatus.VALID,
		 * newest RegistrationDate first.
		 */
		public Cursor findValidSensors() throws EmergencyEventException
		{
			Cursor ret = null;
			
			readLock.lock();
			
			try
			{	
				final String sWhere = String.format("%s = ?", "State");
				ret = queryInternal(false, "Sensor", new String[]{"MacAddress", "AccountSid"}, sWhere, new String[]{String.valueOf(SensorStatus.VALID.getValue())}, null, "RegistrationDate DESC", null);
				
			}
			finally
			{
				readLock.unlock();
				
			}
			
			return ret;
			
		}
		
		/**
		 * Rewrites every column from buildValues on the row with this Sid; returns null when there
		 * is no Sid.
		 */
		public Integer update(final SensorEvent pSensorEvent)
		{
			Integer updatedCount = null;

			if (pSensorEvent != null && pSensorEvent.getSid() != null)
			{
				writeLock.lock();
				try
				{
					String sWhere = this.getSidWhere();
					ContentValues values = this.buildValues(pSensorEvent);
					
					updatedCount = UmdDbAdapter.this.update("Sensor", values, sWhere, new String[] {String.valueOf(pSensorEvent.getSid())});

				}
				finally
				{
					writeLock.unlock();
					
				}
				
			}
			
			return updatedCount;

		}
		
		/**
		 * Updates the row of a sensor that has a Sid, else inserts it as a new row. Returns true
		 * when a row was written.
		 */
		public boolean save(final SensorEvent pSensorEvent) throws EmergencyEventException
		{
			boolean ret = false;
			if (pSensorEvent != null)
			{
				if (pSensorEvent.getSid() != null)
				{
					// A Sid that matches no row gives false here, and no insert follows.
					final Integer updatedCount = this.update(pSensorEvent);
					ret = updatedCount != null && updatedCount > 0;
				}
				else
				{
					writeLock.lock();
					try
					{
						final Long id = insertWithOperation("Sensor", this.buildValues(pSensorEvent), DbOperation.NO_TRANSACTION);
						ret = id != null && id >= 0;
					}
					finally
					{
						writeLock.unlock();
					}
				}
			}
			return ret;
		}
		
		/**
		 * Matches by MacAddress, so every row with that address gets the new firmware numbers, and
		 * the return value counts them.
		 */
		public Integer updateFirmware(final SensorEvent pSensorEvent)
		{
			Integer updatedCount = null;

			if (pSensorEvent != null && pSensorEvent.getMacAddress() != null)
			{
				writeLock.lock();
				try
				{
					String sWhere = this.getMacAddressWhere();
					ContentValues values = this.buildFirmwareValues(pSensorEvent);
					
					updatedCount = UmdDbAdapter.this.update("Sensor", values, sWhere, new String[] {String.valueOf(pSensorEvent.getMacAddress())});

				}
				finally
				{
					writeLock.unlock();
					
				}
				
			}
			
			return updatedCount;

		}
		
	}
	
	/**
	 * Reads and writes Account rows. A row can point to another row's Sid through MainAccountSid,
	 * and several queries and update follow that link.
	 */
	public class AccountAccess
	{
		private AccountAccess()
		{
			super();
			
		}
		
		/**
		 * Only LicensePlate, so update changes nothing else.
		 */
		private ContentValues buildValues(final UserAccount pUserAccount)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("LicensePlate", pUserAccount.getLicensePlate());
			
			return ret;
			
		}
		
		private ContentValues buildStateValues(final UserAccountStatus pUserAccountStatus)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("State", Integer.valueOf(pUserAccountStatus.getValue()));
			
			return ret;
			
		}
		
		/**
		 * Returns -1 for a null account, but null, from updateState, when the Sid or status is
		 * missing, so callers see two different no-write values.
		 */
		private Integer updateStateFromAccount(final UserAccount pAccount, final DbOperation pDbOperation)
		{
			Integer updatedCount = -1;
			if (pAccount != null)
			{
				updatedCount = this.updateState(pAccount.getSid(), pAccount.getStatus(), pDbOperation);
				
			}
			
			return updatedCount;
			
		}

		private Integer updateState(final Integer pAccountId, final UserAccountStatus pUserAccountStatus, final DbOperation pDbOperation)
		{
			Integer updatedCount = null;

			if (pAccountId != null && pUserAccountStatus != null)
			{
				writeLock.lock();
				
				try
				{
					updatedCount = this.updateStateInternal(pAccountId, pUserAccountStatus, pDbOperation);
					
				}
				finally
				{
					writeLock.unlock();
					
				}
  				
			}
			
			return updatedCount;
			
		}
		
		private String getAccountIdWhere()
		{
			return String.format("%s = ?", "AccountId");
			
		}
		
		/**
		 * pAccountId is matched against the Sid column, not against AccountId.
		 */
		private Integer updateStateInternal(final Integer pAccountId, final UserAccountStatus pUserAccountStatus, final DbOperation pDbOperation)
		{
			String sWhere = this.getSidWhere();
			ContentValues values = this.buildStateValues(pUserAccountStatus);
			
			return updateWithOperation("Account", values, sWhere, new String[] {String.valueOf(pAccountId)}, pDbOperation);
			
		}
		
		private String getSidWhere()
		{
			return String.format("%s = ?", "Sid");
			
		}
		
		/**
		 * Matches the account itself and every account whose MainAccountSid is that Sid.
		 */
		private String getSidOrMainAccountWhere()
		{
			return String.format("%s = ? OR %s = ?", "Sid", "MainAccountSid");
			
		}
		
		/**
		 * Returns newest ValidFrom first. A null type returns null, though the read lock is still
		 * taken and released.
		 */
		public Cursor findByType(final UserAccountType pUserAccounType) throws EmergencyEventException
		{
			Cursor ret = null;
			readLock.lock();
			try
			{
				if (pUserAccounType != null)
				{
					String selection = String.format("%s = ? ", "Type");
					String[] args = new String[] {String.valueOf(pUserAccounType.getValue())};
					ret = queryInternal(false, "Account", accountColumns, selection, args, null, "ValidFrom DESC", null);
					
				}

			}
			finally
			{
				readLock.unlock();
			}
			
			return ret;
			
		}
		
		/**
		 * Looks up by Sid, not AccountId; a null Sid returns null without querying.
		 */
		public Cursor findById(final Integer pSid) throws EmergencyEventException
		{
			Cursor ret = null;
			
			if (pSid != null)
			{
				readLock.lock();
				try
				{
					String sSelection = this.getSidWhere();					
					ret = queryBasic(false, "Account", accountColumns, sSelection, new String[] {String.valueOf(pSid)});
					
				}
				finally
				{
					readLock.unlock();					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * Builds one placeholder per status after a leading DEACTIVE exclusion. For two statuses
		 * the clause is "State <> ? AND ( State = ?  OR State = ?  )" with args [DEACTIVE, first,
		 * second]. DEACTIVE in the list therefore matches nothing.
		 */
		public Cursor findByStatuses(final UserAccountStatus ... pUserAccountStatus) throws EmergencyEventException
		{
			Cursor ret = null;
			
			if (pUserAccountStatus != null && pUserAccountStatus.length > 0)
			{

				readLock.lock();
				try
				{
					String sWhere = null;
					
					StringBuilder whereBuilder = new StringBuilder();
					whereBuilder.append("State <> ? AND ( ");
					
					for (int i = 0; i < pUserAccountStatus.length; i++)
					{
						whereBuilder.append("State = ? ");
						if (i < pUserAccountStatus.length - 1)
						{
							whereBuilder.append(" OR ");
							
						}
						
					}
					
					whereBuilder.append(" )");
					
					sWhere = whereBuilder.toString();
					
					List<String> stateValues = new ArrayList<String>(pUserAccountStatus.length + 1);

					// This argument must come first, to line up with the leading "State <> ?".
					stateValues.add(String.valueOf(UserAccountStatus.DEACTIVE.getValue()));
					
					for (int i = 0; i < pUserAccountStatus.length; i++)
					{
						stateValues.add(String.valueOf(pUserAccountStatus[i].getValue()));
						
					}
					
					ret = queryBasic(false, "Account", accountColumns, sWhere, stateValues.toArray(new String[stateValues.size()]));
					
				}
				finally
				{
					readLock.unlock();					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * Deletes the accounts linked to the main account's Sid that have the given type. Returns
		 * the rows removed, or null when an argument is missing.
		 */
		public Integer deleteByMainAccountAndType(final UserAccount pMainAccount, final UserAccountType pUserAccounType)
		{
			Integer ret = null;
			writeLock.lock();
			try
			{

				if (pMainAccount != null && pMainAccount.getSid() != null && pUserAccounType != null)
				{
					String sCount = String.format("%s = ? AND %s = ?", "MainAccountSid", "Type");
					String[] args = new String[] {String.valueOf(pMainAccount.getSid()), String.valueOf(pUserAccounType.getValue())};
					
					ret = delete("Account", sCount, args);
					
				}
				
			}
			finally
			{
				writeLock.unlock();
			}
			
			return ret;
			
		}
		
		/**
		 * Looks for a CREATED_GUEST account that has a MainAccountSid and whose AccountId equals
		 * the upper-cased argument. A failed query is printed and counts as false. The cursor is
		 * only counted and closed, after the lock is released.
		 */
		public boolean hasGuestAccount(final String accountId)
		{
			boolean b = true;
			Cursor c = null;
			
			readLock.lock();
			try
			{
				String selection = String.format("%s IS NOT NULL AND %s = ? AND %s = ?", "MainAccountSid", "Type", "AccountId");			
				c = queryBasic(false, "Account", accountColumns, selection, new String[] {String.valueOf(UserAccountType.CREATED_GUEST.getValue()), String.valueOf(accountId.toUpperCase())});
			}
			catch (EmergencyEventException e)
			{
				e.printStackTrace();
			}
			finally
			{
				readLock.unlock();
			}

			if (c == null || c.getCount() <= 0)
			{
				b = false;
			}
			
			if (c != null)
			{
				c.close();
			}
			
			return b;
		}
		
		/**
		 * Matches AccountId exactly as given, without the upper-casing that hasGuestAccount
		 * applies.
		 */
		public Cursor findByAccountId(final String pAccountId) throws EmergencyEventException
		{
			Cursor ret = null;
			
			if (pAccountId != null)
			{
				readLock.lock();
				try
				{
					String sSelection = this.getAccountIdWhere();					
					ret = queryBasic(false, "Account", accountColumns, sSelection, new String[] {pAccountId});
					
				}
				finally
				{
					readLock.unlock();					
				}
				
			}
			
			return ret;
			
		}
		
		/**
		 * Writes LicensePlate to the account with this Sid and to every account linked to it
		 * through MainAccountSid; returns the total rows changed.
		 */
		public Integer update(final UserAccount pUserAccount)
		{
			Integer updatedCount = null;
			
			if (pUserAccount != null)
			{
				writeLock.lock();
				try
				{					
					String sWhere = this.getSidOrMainAccountWhere();
					ContentValues values = this.buildValues(pUserAccount);
					
					updatedCount = UmdDbAdapter.this.update("Account", values, sWhere, new String[] {String.valueOf(pUserAccount.getSid()), String.valueOf(pUserAccount.getSid())});

				}
				finally
				{					
					writeLock.unlock();					
				}
				
			}
			
			return updatedCount;
			
		}
		
		/**
		 * Standalone State update built from the account's Sid and status.
		 */
		public Integer updateStatus(final UserAccount pAccount)
		{
			return this.updateStateFromAccount(pAccount, DbOperation.NO_TRANSACTION);
			
		}
		
		/**
		 * Returns the Sid of at most one ACTIVE account that has no MainAccountSid and no Sensor
		 * row, lowest Type first. The state id is formatted into the SQL with Locale.US so its
		 * digits stay ASCII; IS acts as = for a non-null value.
		 */
		public Cursor findUnassignedAccounts() throws EmergencyEventException
		{
			Cursor ret = null;
			
			readLock.lock();
			try
			{				

				String[] columns = new String[] {"Sid"};
				String selection = String.format(Locale.US, "%s IS NULL AND %s IS %d AND %s NOT IN (SELECT %s.%s FROM %s)", "MainAccountSid", "State", AccountState.ACTIVE.getId(), "Sid", "Sensor", "AccountSid", "Sensor");
				ret = queryInternal(false, "Account", columns, selection, null, null, "Type", "1");
				
			}
			finally
			{
				readLock.unlock();
			}
			
			return ret;
			
		}
		
		/**
		 * Same unlinked, sensor-less filter as findUnassignedAccounts, but with no state check or
		 * limit; returns LicensePlate and Sid ordered by Type.
		 */
		public Cursor findUnassignedLicensePlates() throws EmergencyEventException
		{
			Cursor ret = null;
			
			readLock.lock();
			try
			{				

				String[] columns = new String[] {"LicensePlate", "Sid"};
				String selection = String.format("%s IS NULL AND %s NOT IN (SELECT %s.%s FROM %s)", "MainAccountSid", "Sid", "Sensor", "AccountSid", "Sensor");
				ret = queryInternal(false, "Account", columns, selection, null, null, "Type", null);
				
			}
			finally
			{
				readLock.unlock();
			}
			
			return ret;
			
		}
		
		/**
		 * All accounts whose State is anything but DEACTIVE.
		 */
		public Cursor findNotDeactivated() throws EmergencyEventException
		{
			Cursor ret = null;
			
			readLock.lock();
			try
			{				

				String selection = String.format("%s <> ?", "State");
				ret = queryBasic(false, "Account", accountColumns, selection, new String[]{String.valueOf(UserAccountStatus.DEACTIVE.getValue())});
				
			}
			finally
			{
				readLock.unlock();
			}
			
			return ret;
			
		}
		
		/**
		 * Returns Sids of ACTIVE accounts of type MAIN_USER or GUEST that no Sensor row
		 * references. The args line up with the three placeholders in order.
		 */
		public Cursor findActiveMainAndGuest() throws EmergencyEventException
		{
			Cursor ret = null;
			
			readLock.lock();
			try
			{				
				
				String[] columns = new String[] {"Sid"};
				String[] args = new String[] {String.valueOf(UserAccountType.MAIN_USER.getValue()), String.valueOf(UserAccountType.GUEST.getValue()), String.valueOf(UserAccountStatus.ACTIVE.getValue())};
				
				String selection = String.format("(%s = ? OR %s = ?) AND %s = ? AND %s NOT IN (SELECT %s.%s FROM %s)", "Type", "Type", "State", "Sid", "Sensor", "AccountSid", "Sensor");
				ret = queryInternal(false, "Account", columns, selection, args, null, "Type", null);
				
			}
			finally
			{
				readLock.unlock();
			}
			
			return ret;
			
		}
		
		
	}
	
	/**
	 * Saves an emergency event with its signal info, locations and position correlations, and
	 * updates its cancel flag.
	 */
	public class EmergencyEventAccess
	{
		
		/**
		 * NetworkDataId falls back to the SignalInfo's id, which save sets just before this runs.
		 * IsCancelled defaults to false when unset, and optional enums are stored by getValue() or
		 * as null.
		 */
		private ContentValues buildValues(final CorrelationEntry pEntry)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("UserAccountId", pEntry.getUserAccountId());
			ret.put("NetworkDataId", (pEntry.getNetworkDataId() != null) ? pEntry.getNetworkDataId() : (pEntry.getSignalInfo() != null) ? pEntry.getSignalInfo().getNetworkDataId() : null);
			ret.put("EventDate", pEntry.getEventDate());			
			ret.put("EventNumber", pEntry.getSequence());
			ret.put("SMSCorrelationID", pEntry.getSmsCorrelationId());			
			ret.put("CrashState", pEntry.getCrashIndex());
			ret.put("EventActivationID", (pEntry.getEventActivation() != null) ? pEntry.getEventActivation().getValue() : null);
			ret.put("EventContextID", (pEntry.getEventType() != null) ? pEntry.getEventType().getValue() : null);
			ret.put("SMSCorrelationID", pEntry.getSmsCorrelationId());
			ret.put("IsCancelled", (pEntry.isCancelled() != null) ? pEntry.isCancelled() : Boolean.FALSE);
			ret.put("VehicleRegistrationMark", pEntry.getDescription());
			
			return ret;
			
		}		
		
		/**
		 * Stores the new row id on the entry, -1 included when the insert failed; save checks that
		 * value before writing correlations.
		 */
		private final CorrelationEntry insertEvent(final CorrelationEntry pEntry, final DbOperation pDbTransaction)
		{
			final ContentValues values = this.buildValues(pEntry);			
			final Long result = insertWithOperation("EmergencyEvent", values, pDbTransaction);
			
			pEntry.setEmergencyEventId(result);
			
			return pEntry;
			
		}
		
		private String getEmergencyEventWhere()
		{
			return String.format("%s = ?", "EmergencyEventId");
			
		}
		
		/**
		 * For each entry, its own LocationData, if any, is inserted first so the correlation row
		 * can use its id. Every write is IN_TRANSACTION except the last correlation, which commits
		 * and closes. A null list writes nothing.
		 */
		private void saveCorrelations(final List<EventPosition> pEntries)
		{
			if (pEntries != null)
			{	
				LocationData location = null;
				
				for (int i = 0; i < pEntries.size(); i++)
				{
					EventPosition entry = pEntries.get(i);	
					location = ((entry != null) ? entry.getLocationData() : null);
					
					if (location != null)
					{
						UmdDbAdapter.this.getLocationDataAccess().saveAll(DbOperation.IN_TRANSACTION, location);						
						
					}
					
					// With three entries this yields IN, IN, END.
					DbOperation dbOperation = (i < pEntries.size() -1 ) ? DbOperation.IN_TRANSACTION : DbOperation.END_TRANSACTION;
					UmdDbAdapter.this.getCorrelationAccess().saveAll(dbOperation, entry);
					
				}
				
			}

		}
		
		/**
		 * Only IsCancelled, so update touches no other column.
		 */
		private ContentValues buildCancelValues(final CorrelationEntry pEntry)
		{
			final ContentValues ret = new ContentValues();
			
			ret.put("IsCancelled", pEntry.isCancelled());
			
			return ret;
			
		}
		
		/**
		 * Writes in this order: signal info, event, location list, then correlations, all in one
		 * chain when more than one row is written. Locations and correlations must both be null or
		 * both set with equal sizes; for example, two locations with three positions throw before
		 * any write.
		 */
		public CorrelationEntry save(final CorrelationEntry pEntry) throws EmergencyEventException
		{
			if (pEntry != null)
			{
				writeLock.lock();
				try
				{
					List<LocationData> locations = pEntry.getEventList();
					List<EventPosition> correlations = pEntry.getPositions();					
					
					if ((locations != null && correlations != null && correlations.size() != locations.size()) || (locations != null && correlations == null) || (locations == null && correlations != null))
					{
						throw new EmergencyEventException("Illegal IEmergencyEvent event: location and correlations don't match!");
					}
					
					DbOperation dbOperation = DbOperation.NO_TRANSACTION;
					
					//save SignalInfo
					if (pEntry.getSignalInfo() != null)
					{
						dbOperation = DbOperation.START_TRANSACTION;
						getNetworkDataAccess().save(pEntry.getSignalInfo(), dbOperation);
						
						pEntry.setSignalInfo(pEntry.getSignalInfo());
						
					}
					
					// Picks the event's place in the chain. With signal info it continues (IN) if
					// locations or correlations follow, else it closes (END). Without signal info
					// it opens (START) if more follows, else it stands alone.
					dbOperation = (pEntry.getSignalInfo() != null ) ? 
							(
								( (correlations != null && correlations.size() > 0) || (locations != null && locations.size() > 0) ) 
								? DbOperation.IN_TRANSACTION 
										: DbOperation.END_TRANSACTION
							) : 
								( 
									( (correlations != null && correlations.size() > 0) || (locations != null && locations.size() > 0) ) 
									? DbOperation.START_TRANSACTION 
											: DbOperation.NO_TRANSACTION
											
								);
					
					//save current event
					insertEvent(pEntry, dbOperation);
									
					//save LocationData
					if (locations != null && locations.size() > 0)
					{
						// resolveOperation passes IN_TRANSACTION through for every element, so the
						// whole list joins the chain opened above.
						UmdDbAdapter.this.getLocationDataAccess().saveList(DbOperation.IN_TRANSACTION, locations);

					}
					
					//save PU correlations
					if (pEntry.getEmergencyEventId() != null && pEntry.getEmergencyEventId().intValue() != -1 && correlations != null)
					{
						// Correlations are written only when the event got a real id, because
						// their rows carry that EmergencyEventId.
						EventPositionImpl.attachEventToPositions(pEntry, correlations);
						saveCorrelations(correlations);
						
					}
					else if (dbOperation == DbOperation.START_TRANSACTION || dbOperation == DbOperation.IN_TRANSACTION)
					{
						// The event insert gave no id, so the open transaction is ended without
						// being marked successful and the database is closed.
						UmdDbAdapter.this.writableDatabase.endTransaction();
						UmdDbAdapter.this.closeDatabase();
						
					}
					
				}
				finally
				{
					writeLock.unlock();
					
				}

			}
			
			return pEntry;
			
		}
		
		/**
		 * Writes only IsCancelled on the row with this EmergencyEventId; returns the rows changed,
		 * or null for a null entry.
		 */
		public Integer update(final CorrelationEntry pEntry)
		{
			Integer updatedCount = null;
			
			if (pEntry != null)
			{
				writeLock.lock();	
				try
				{			
					String sWhere = this.getEmergencyEventWhere();
					ContentValues values = this.buildCancelValues(pEntry);
					
					updatedCount = UmdDbAdapter.this.update("EmergencyEvent", values, sWhere, new String[] {String.valueOf(pEntry.getEmergencyEventId())});

				}
				finally
				{					
					writeLock.unlock();					
				}
				
			}
			
			return updatedCount;
			
		}
		
	}

}
