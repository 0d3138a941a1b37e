package de.weltalor.umd.f.b.c.e.support;

import android.app.Activity;

import de.weltalor.umd.layer.model.database.supportLog.SupportLogType;

public interface SupportLogger {

   /**
    * Records one support event of the given type at the given time (ms).
    */
   void log(long time, SupportLogType type);

   void showSupportLog(Activity activity, String accountSid);
}
