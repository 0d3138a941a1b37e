/*
 * Static lookups that read sensors, emergency events and user accounts through the UmdDbAdapter
 * singleton obtained from the Context. Each method that queries opens one Cursor from an access
 * object, turns it into value objects or a count with a static VO helper, and closes the cursor in
 * a finally block so it is released even when conversion fails. A null Context, a missing argument
 * or a failed lookup yields null, so callers must treat null as "nothing found or failed".
 * findSensorDataByCode is the one method that rethrows its EmergencyEventException; methods that
 * catch only EmergencyEventException let other exceptions reach the caller.
 */
package de.weltalor.umd.data.db;

import android.content.Context;
import android.database.Cursor;

import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.emergency3.EmergencyEventException;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.SensorDataVO;
import de.weltalor.umd.vo.UserAccountDataVO;

import java.util.List;
import java.util.Map;

public class UmdDbDataAccessHelper {

	/**
	 * Log tag for every error reported from this class.
	 */
	private static final String TAG = "UmdDbDataAccessHelper";

	/**
	 * Returns the first sensor row found for the given account, or null when either argument is
	 * null, no row matches, or an EmergencyEventException is logged.
	 */
	public static SensorEvent findSensorData(Context context, UserAccount userAccount) {
		SensorDataVO result = null;
		if (context != null && userAccount != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getSensorAccess().findByAccountSid(userAccount);
				final List<SensorDataVO> sensorDatas = SensorDataVO.listFromCursor(cur);
				// Only the first row is used; if several sensors match, the rest are ignored.
				if (sensorDatas != null && sensorDatas.size() >= 1) {
					result = sensorDatas.get(0);
				}
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup by identifier, but a database error is logged and passed on to the caller.
	 */
	public static final SensorEvent findSensorDataByCode(Context context, final String identifier)
		throws EmergencyEventException {
		SensorDataVO result = null;
		Cursor cur = null;
		// A null or empty identifier returns null without touching the database.
		if (context != null && identifier != null && (!identifier.isEmpty())) {
			try {
				cur = UmdDbAdapter.getInstance(context).getSensorAccess().findByMacAddress(identifier);
				if (cur != null) {
					final List<SensorDataVO> sensorDatas = SensorDataVO.listFromCursor(cur);
					if (sensorDatas != null && sensorDatas.size() >= 1) {
						result = sensorDatas.get(0);
					}
				}
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
				// Rethrown after logging so the caller sees the failure; the finally block still
				// closes the cursor first.
				throw e;
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the list EmergencyEventDataVO.fromCursor builds from every row of the emergency
	 * table, or null on a null Context or an EmergencyEventException.
	 */
	public static List<EmergencyEventDataVO> listEmergencyEvents(Context context) {
		List<EmergencyEventDataVO> result = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getEmergencyDataAccess().queryAll();
				result = EmergencyEventDataVO.fromCursor(cur);
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					// close() has its own try so an exception while closing is only logged and the
					// method still returns the result built above.
					try {
						cur.close();
					} catch (Exception e2) {
						Logger.errorWithThrowable(TAG, e2.getMessage(), e2);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns a raw List whose elements come from SensorAccountVO.listFromCursor over the sensor
	 * action rows matching the key; null for a null or empty key, a null cursor or a logged error.
	 */
	public static List listEventsByKey(Context context, final String key) {
		List result = null;
		if (context != null && key != null && (!key.isEmpty())) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getSensorActionAccess().findByMacAddress(key);
				if (cur != null) {
					result = de.weltalor.umd.vo.SensorAccountVO.listFromCursor(cur);
				}
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the Sid of the first unassigned account, or null when there is none; because any
	 * Exception is caught, a null cursor or a failed column read also ends in a log entry and
	 * null.
	 */
	public static Integer getSensorId(Context context) {
		Integer result = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findUnassignedAccounts();
				if (cur.moveToNext()) {
					final String name = "Sid";
					// The column is looked up by name, so the query result must contain a column
					// named exactly Sid.
					final int columnIndex = cur.getColumnIndex(name);
					result = cur.getInt(columnIndex);
				}
			} catch (Exception e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Builds a map from the valid-sensor rows with SensorDataVO.accountSidByMac; stays null on a
	 * null Context or any exception.
	 */
	public static Map<String, Integer> mapSensorData(Context context) {
		Map<String, Integer> result = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getSensorAccess().findValidSensors();
				result = SensorDataVO.accountSidByMac(cur);
			} catch (Exception e) {
				// Exceptions whose message is null are swallowed without logging, leaving the
				// result null.
				if (e.getMessage() != null) {
					Logger.errorWithThrowable(TAG, e.getMessage(), e);
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Map built by UserAccountDataVO.mapPlateToSid from the findUnassignedLicensePlates rows; any
	 * exception is logged and gives null.
	 */
	public static Map<String, Integer> mapUserAccounts(Context context) {
		Map<String, Integer> result = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findUnassignedLicensePlates();
				result = UserAccountDataVO.mapPlateToSid(cur);
			} catch (Exception e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Despite the method name, the rows come from the findNotDeactivated query.
	 */
	public static List<UserAccountDataVO> listAllUserAccounts(Context context) {
		List<UserAccountDataVO> result = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findNotDeactivated();
				result = UserAccountDataVO.listFromCursor(cur);
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	public static UserAccount findCurrentUserAccount(Context context) {
		UserAccount result = null;
		if (context != null) {
			// The active account Sid from ServiceLocator is narrowed to int for the query, so an id
			// outside the int range would not reach it unchanged.
			result = UmdDbDataAccessHelper.findUserAccountById(context, (int) ServiceLocator.INSTANCE.getData().getActiveAccountSID());
		}
		return result;
	}

	/**
	 * Returns the first account row for the id, or null if none matches or a logged
	 * EmergencyEventException occurs.
	 */
	public static UserAccount findUserAccountById(Context context, int id) {
		UserAccountDataVO result = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findById(id);
				final List<UserAccountDataVO> userAccounts = UserAccountDataVO.listFromCursor(cur);
				if (userAccounts != null && userAccounts.size() >= 1) {
					result = userAccounts.get(0);
				}
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	public static UserAccount findUserAccountByName(Context context, final String name) {
		UserAccountDataVO userAccount = null;
		if (context != null) {
			Cursor cur = null;
			try {
				// Unlike the sensor lookups, name is not checked for null or empty before it
				// reaches the query.
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findByAccountId(name);
				final List<UserAccountDataVO> userAccounts = UserAccountDataVO.listFromCursor(cur);
				if (userAccounts != null && userAccounts.size() >= 1) {
					userAccount = userAccounts.get(0);
				}
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return userAccount;
	}

	/**
	 * Looks for an account with the given status among the main users first, then among the guests.
	 */
	public static UserAccount findUserAccountByStatus(Context context,
		UserAccountStatus status) {
		// Up to two queries run: if both a main user and a guest have the status, the main user is
		// returned, and the guest list is only read when no main user matches. Any exception from
		// either step is logged and leaves the value found so far.
		UserAccount userAccount = null;
		if (context != null) {
			try {
				userAccount = UserAccountDataVO.findFirstWithStatus(
					listUserAccountsByType(context, UserAccountType.MAIN_USER), status);
				if (userAccount == null) {
					userAccount = UserAccountDataVO.findFirstWithStatus(
						listUserAccountsByType(context, UserAccountType.GUEST), status);
				}
			} catch (Exception e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			}
		}
		return userAccount;
	}

	public static List<UserAccountDataVO> listUserAccountsByType(Context context,
		UserAccountType type) {
		List<UserAccountDataVO> dataList = null;
		if (context != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findByType(type);
				dataList = UserAccountDataVO.listFromCursor(cur);
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return dataList;
	}

	public static List<UserAccountDataVO> listUserAccountsByStatuses(Context context,
		UserAccountStatus... status) {
		// A null varargs array returns null; an empty array is passed to findByStatuses unchanged.
		List<UserAccountDataVO> dataList = null;
		if (context != null && status != null) {
			Cursor cur = null;
			try {
				cur = UmdDbAdapter.getInstance(context).getAccountAccess().findByStatuses(status);
				dataList = UserAccountDataVO.listFromCursor(cur);
			} catch (EmergencyEventException e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return dataList;
	}

	/**
	 * Returns the number of valid-sensor rows, or null on failure. The inner try closes the cursor
	 * right after counting; any exception, including one from a null cursor, ends in the outer
	 * catch, which logs only when there is a message.
	 */
	public static Integer countSensorData(Context context) {
		Integer result = null;
		if (context != null) {
			try {
				Cursor cur = UmdDbAdapter.getInstance(context).getSensorAccess().findValidSensors();
				try {
					result = cur.getCount();
				} finally {
					cur.close();
				}
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Logger.errorWithThrowable(TAG, e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Counts the rows of findActiveMainAndGuest in the same way as countSensorData, but logs every
	 * caught exception regardless of its message.
	 */
	public static Integer countUserAccounts(Context context) {
		Integer result = null;
		if (context != null) {
			try {
				final UmdDbAdapter instance = UmdDbAdapter.getInstance(context);
				final Cursor cur = instance.getAccountAccess().findActiveMainAndGuest();
				try {
					result = cur.getCount();
				} finally {
					cur.close();
				}
			} catch (Exception e) {
				Logger.errorWithThrowable(TAG, e.getMessage(), e);
			}
		}
		return result;
	}
}
