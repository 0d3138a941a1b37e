package de.weltalor.umd.f.b.c.d.data;

import android.content.Context;

import de.weltalor.umd.framework.core.process.functiontest.callback.SendFunctionTestMessageCallback;

import java.io.UnsupportedEncodingException;

public interface DataRepository {

   void saveData(Context ctx, SendFunctionTestMessageCallback callback);

   boolean hasData(Context ctx);

   /**
    * Declares UnsupportedEncodingException, which callers must handle.
    */
   void clearData(Context ctx) throws UnsupportedEncodingException;
}
