/*
 * Keeps sensor rows in the sensor DAO, keyed by account sid and MAC address, and records in each
 * row whether the backend has accepted the sensor. cleanupUsers sends a registration request with
 * this object as the callback. The backend's answer then comes back to onSensorRegistered or
 * onError, and both pass it to setSensorEnabled, which maps the server account ID back to the
 * local sid. storeSensor inserts or re-inserts rows. Only for a sensor that is new to the account
 * does it report state machine events, write a support log entry and refresh the notification.
 */
package de.weltalor.umd.f.b.c.i.sensor

import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.app.UMDApplication
import de.weltalor.umd.layer.model.database.sensor.Sensor
import de.weltalor.umd.layer.model.database.sensor.SensorDao as UnitOfAccountDAO
import de.weltalor.umd.layer.model.database.supportLog.SupportLogType
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.RegisterSensorRequest
import de.weltalor.umd.layer.model.network.request.RequestType
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.core.service.backend.network.callback.RegisterSensorCallback
import de.weltalor.umd.framework.core.service.ServiceLocator as ProcessLocator
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import de.weltalor.umd.support.response.PlainResponse
import de.weltalor.umd.util.Logger

/**
 * Stores sensor data and registers sensors in the backend.
 */
class SensorProcessService : SensorRepository, RegisterSensorCallback {

	/**
	 * Any exception from the lookup or the update is logged and not thrown on, so a backend
	 * callback never fails because the row changed in between.
	 */
	private fun setSensorEnabled(enabled: Boolean, accountID: String, sensorEmbeddedID: String) {
		val appData = ServiceLocator.data
		val unitOfAccountDAO = appData.sensorDao
		val accountSid = appData.accountDao.findAccountByAccountId(accountID).sid
		if (unitOfAccountDAO.existsByAccountSidAndMacAddress(accountSid, sensorEmbeddedID)) {
			try {
				val sensor = unitOfAccountDAO.findByAccountSidAndMacAddress(accountSid, sensorEmbeddedID)
				sensor.registeredInBackend = enabled
				unitOfAccountDAO.update(sensor)
			} catch (e: Exception) {
				Logger.errorWithThrowable("SensorProcessService", "Sensor already deleted: $sensorEmbeddedID", e)
			}
		} else {
			Logger.error("SensorProcessService", "Sensor does not exist (anymore): $sensorEmbeddedID")
		}
	}

	/**
	 * Does nothing when no row matches the sid and MAC address, so version info for an unknown
	 * sensor is dropped.
	 */
	override fun updateSensorInfo(
		accountSid: Long,
		macAddress: String,
		protocolVersion: String,
		hardwareVersion: String,
		firmwareMajorVersion: String,
		firmwareMinorVersion: String
	) {
		val unitOfAccountDAO: UnitOfAccountDAO = ServiceLocator.data.sensorDao
		if (unitOfAccountDAO.existsByAccountSidAndMacAddress(accountSid, macAddress)) {
			val sensor = unitOfAccountDAO.findByAccountSidAndMacAddress(accountSid, macAddress)
			sensor.protocolVersion = protocolVersion
			sensor.hardwareVersion = hardwareVersion
			sensor.firmwareVersionMajor = firmwareMajorVersion
			sensor.firmwareVersionMinor = firmwareMinorVersion
			unitOfAccountDAO.update(sensor)
		}
	}

	override fun storeSensor(context: Context, accountSid: Long, sensor: Sensor): Boolean {
		val unitOfAccountDAO: UnitOfAccountDAO = ServiceLocator.data.sensorDao
		val alreadyExists = unitOfAccountDAO.existsByAccountSidAndMacAddress(accountSid, sensor.macAddress)
		if (alreadyExists) {
			// Copies the stored row's sid into the incoming sensor, so the insert below carries
			// the existing key and does not use a fresh one.
			sensor.sid = unitOfAccountDAO.findByAccountSidAndMacAddress(accountSid, sensor.macAddress).sid
		}
		unitOfAccountDAO.insert(sensor)
		// The events, log entry and notification update happen only the first time a MAC address
		// is stored for the account.
		if (!alreadyExists){
			EnvironmentStateMachine.getInstance().reportEvents(
				context,
				EnvironmentStateEvent.SENSOR_SUCCESSFULLY_REGISTERED_IN_APP,
				EnvironmentStateEvent.SENSOR_REGISTRATION_NOT_INITIATED
			)
			ProcessLocator.instance.supportLogger.log(System.currentTimeMillis(), SupportLogType.SENSOR_REGISTERED)
			ProcessLocator.instance.notificationHelper.update(context)
		}
		// Returns true in every case that does not throw.
		return true
	}

	override fun cleanupUsers(context: Context, accountSid: Long, sensor: Sensor) {
		val accountID = ServiceLocator.data.getServerAccountID(accountSid)
		val securityToken = ServiceLocator.data.getSecurityToken(accountSid)
		// The firmware is sent as "major.minor", so major "2" and minor "7" give "2.7".
		val request = RegisterSensorRequest(
			accountID,
			securityToken,
			sensor.macAddress,
			sensor.hardwareVersion,
			"${sensor.firmwareVersionMajor}.${sensor.firmwareVersionMinor}"
		)
		// Passing this as the callback sends the result to onSensorRegistered on success or to
		// onError on failure.
		ServiceLocator.network.registerSensor(request, context, this)
	}

	override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
		val appContext = UMDApplication.appContext.get()!!
		Logger.error("SensorProcessService", "Received ${errorResponse.getMessage(appContext)}")
		// Only failed sensor registrations clear the registeredInBackend flag; errors from any
		// other request type are just logged.
		if (request.requestType == RequestType.REGISTER_SENSOR) {
			val sensorRequest = request as RegisterSensorRequest
			setSensorEnabled(
				false,
				sensorRequest.accountID,
				sensorRequest.sensorEmbeddedID
			)
		}
	}

	override fun canRegisterNewSensor(accountSid: Long): Boolean {
		val unitOfAccountDAO: UnitOfAccountDAO = ServiceLocator.data.sensorDao
		// Deletes all sensor rows of the account and returns true only if at least one row was
		// removed, so an account with no sensors gives false.
		return unitOfAccountDAO.deleteByAccountSid(accountSid) > 0
	}

	override fun onSensorRegistered(request: RegisterSensorRequest, response: PlainResponse) {
		setSensorEnabled(true, request.accountID, request.sensorEmbeddedID)
	}
}
