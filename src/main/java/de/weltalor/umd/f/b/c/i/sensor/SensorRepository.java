package de.weltalor.umd.f.b.c.i.sensor;

import android.content.Context;

import de.weltalor.umd.layer.model.database.sensor.Sensor;

public interface SensorRepository {

   /**
    * The firmware version is passed as separate major and minor strings.
    */
   void saveSensorData(long accountSid, String sensorMac, String sensorHWVersion, String sensorFWVersionMajor, String sensorFWVersionMinor, String sensorProtocol);

   boolean hasSensorData(long accountSid);

   void stopSensor(Context ctx, long accountSid, Sensor sensor);

   /**
    * Unlike stopSensor, this reports through its return value whether the start succeeded.
    */
   boolean startSensor(Context ctx, long accountSid, Sensor sensor);
}
