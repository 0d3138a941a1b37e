package de.weltalor.umd.f.b.c.i.sensor;

import android.content.Context;

import de.weltalor.umd.layer.model.database.sensor.Sensor;

public interface SensorRepository {

   /**
    * The firmware version is passed as separate major and minor strings.
    */
   void updateSensorInfo(long accountSid, String sensorMac, String sensorProtocol, String sensorHWVersion, String sensorFWVersionMajor, String sensorFWVersionMinor);

   boolean canRegisterNewSensor(long accountSid);

   void cleanupUsers(Context ctx, long accountSid, Sensor sensor);

   /**
    * Unlike cleanupUsers, this reports through its return value whether the start succeeded.
    */
   boolean storeSensor(Context ctx, long accountSid, Sensor sensor);
}
