package de.weltalor.umd.process.pushupdate.callback

import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.UpdatePushReferenceRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.layer.services.os.push.PushListener
import de.weltalor.umd.network.UpdatePushReferenceCallback
import de.weltalor.umd.process.ProcessLocator
import de.weltalor.umd.services.BluetoothFactory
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
		// pushReference has already been set by onError before this request is built.
		val request = UpdatePushReferenceRequest(
			ServiceLocator.data.firmwareVersion,
			ServiceLocator.data.language,
			pushReference,
			arrayOf()
		)
		ServiceLocator.network.updatePushReference(request, context, this)
	}

	/**
	 * Does nothing unless at least one account exists and the current account is valid. Otherwise
	 * the reference is fetched asynchronously and delivered to onError.
	 */
	fun start() {
		if (ServiceLocator.data.account.count() == 0) {
			Logger.verbose("UpdatePushReferenceProcess", "Unable to update push reference. There are no valid accounts.")
			return
		}
		if (!ProcessLocator.accountRepository.currentAccount().isValid()) {
			Logger.verbose("UpdatePushReferenceProcess", "Unable to update push reference. Current account is not valid.")
			return
		}
		BluetoothFactory.pushService().fetchPushReference(context, this)
	}

	override fun onError(pushReference: String) {
		// A blank reference is dropped. No backend request is sent and the callback is not called.
		if (pushReference.isBlank()) {
			return
		}
		this.pushReference = pushReference
		sendReferenceUpdate()
	}

	override fun onRequestError(request: BaseRequest, errorResponse: RequestErrorMessages) {
		// Backend failures reach the callback as a message localized with this context.
		callback.onError(errorResponse.getMessage(context))
	}

	override fun onSuccess(request: UpdatePushReferenceRequest, response: TimestampResponse) {
		val appData = ServiceLocator.data
		appData.phoneNumber = pushReference
		appData.countryCode = ServiceLocator.data.sessionId
		callback.onSuccess()
	}
}
