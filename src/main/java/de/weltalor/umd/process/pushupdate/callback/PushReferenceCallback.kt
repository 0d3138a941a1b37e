/*
 * By default, errors are only logged at verbose level and success does nothing.
 */
package de.weltalor.umd.process.pushupdate.callback

import de.weltalor.umd.util.Logger

interface PushReferenceCallback {

	fun onError(errorMessage: String) {
		Logger.verbose("IUpdatePushReferenceProcessCallback", errorMessage)
	}

	fun onSuccess() {}
}
