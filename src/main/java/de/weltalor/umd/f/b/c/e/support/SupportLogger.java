package de.weltalor.umd.f.b.c.e.support;

import android.app.Activity;

import de.weltalor.umd.layer.model.database.supportLog.SupportLogType;

public interface SupportLogger {

   /**
    * Records one support event of the given type under sid.
    */
   void logSupportEvent(long sid, SupportLogType type);

   void showSupportLog(Activity activity, String accountSid);
}
