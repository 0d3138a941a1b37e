package de.weltalor.umd.process.pushupdate.callback

import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.UpdatePushReferenceRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.layer.services.os.push.PushListener
import de.weltalor.umd.core.service.backend.network.callback.UpdatePushReferenceCallback
import de.weltalor.umd.framework.core.service.ServiceLocator as ProcessLocator
import de.weltalor.umd.os.BluetoothFactory
import de.weltalor.umd.support.response.TimestampResponse
import de.weltalor.umd.util.Logger

/**
 * This class updates the push reference for logged on accounts.
 *
 */
class PushReferenceProcess(
	private val context: Context,
	private val callback: PushReferenceCallback
) : UpdatePushReferenceCallback, PushListener {

	private var pushReference = ""

	/**
	 * Sends a push reference change to the backend.
	 */
	private fun sendReferenceUpdate() {
		// pushReference has already been set by onMessageReceived before this request is built.
		val request = UpdatePushReferenceRequest(
			ServiceLocator.data.activeServerAccountID,
			ServiceLocator.data.activeSecurityToken,
			pushReference,
			arrayOf()
		)
		ServiceLocator.network.updatePushReference(request, context, this)
	}

	/**
	 * Does nothing unless at least one account exists and the current account is valid. Otherwise
	 * the reference is fetched asynchronously and delivered to onMessageReceived.
	 */
	fun start() {
		if (ServiceLocator.data.accountDao.countUserAccounts() == 0) {
			Logger.verbose("UpdatePushReferenceProcess", "Unable to update push reference. There are no valid accounts.")
			return
		}
		if (!ProcessLocator.instance.accountRepository.account.isValid()) {
			Logger.verbose("UpdatePushReferenceProcess", "Unable to update push reference. Current account is not valid.")
			return
		}
		BluetoothFactory.pushService().fetchPushReference(context, this)
	}

	override fun onMessageReceived(pushReference: String) {
		// A blank reference is dropped. No backend request is sent and the callback is not called.
		if (pushReference.isBlank()) {
			return
		}
		this.pushReference = pushReference
		sendReferenceUpdate()
	}

	override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
		// Backend failures reach the callback as a message localized with this context.
		callback.onError(errorResponse.getMessage(context))
	}

	override fun onPushReferenceUpdated(request: UpdatePushReferenceRequest, response: TimestampResponse) {
		val appData = ServiceLocator.data
		appData.pushRegistrationID = pushReference
		appData.setPushRegistrationAppVersion(appData.appVersionName)
		callback.onSuccess()
	}
}
