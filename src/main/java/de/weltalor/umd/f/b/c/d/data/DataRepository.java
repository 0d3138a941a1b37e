/*
 * Handles function-test data: hasData checks for data, requestTestCall answers through a callback,
 * and startTestCall may throw UnsupportedEncodingException.
 */
package de.weltalor.umd.f.b.c.d.data;

import android.content.Context;

import de.weltalor.umd.core.service.backend.network.callback.SendFunctionTestMessageCallback;

import java.io.UnsupportedEncodingException;

public interface DataRepository {

   void requestTestCall(Context ctx, SendFunctionTestMessageCallback callback);

   boolean hasData(Context ctx);

   void startTestCall(Context ctx) throws UnsupportedEncodingException;
}
