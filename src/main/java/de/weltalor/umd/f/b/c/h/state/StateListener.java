/*
 * Listener told of a state change, given a context and a push reference callback.
 */
package de.weltalor.umd.f.b.c.h.state;

import android.content.Context;

import de.weltalor.umd.process.pushupdate.callback.PushReferenceCallback;

public interface StateListener {

   void onStateChanged(Context ctx, PushReferenceCallback callback);
}
