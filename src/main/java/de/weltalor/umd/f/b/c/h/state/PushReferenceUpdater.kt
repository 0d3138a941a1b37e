/*
 * Starts a new PushReferenceProcess whenever the state changes, and that process reports its
 * outcome to the callback it was given.
 */
package de.weltalor.umd.f.b.c.h.state

import android.content.Context
import de.weltalor.umd.process.pushupdate.callback.PushReferenceCallback
import de.weltalor.umd.process.pushupdate.callback.PushReferenceProcess

class PushReferenceUpdater : StateListener {

	override fun onStateChanged(context: Context, processCallback: PushReferenceCallback) {
		PushReferenceProcess(context, processCallback).start()
	}
}
