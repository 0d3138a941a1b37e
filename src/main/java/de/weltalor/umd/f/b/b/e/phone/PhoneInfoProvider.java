/*
 * Reads phone number, device, line and SIM identifiers and the network class through a context.
 * setPhoneValue takes a phone number and is declared to throw UnsupportedEncodingException.
 */
package de.weltalor.umd.f.b.b.e.phone;

import android.content.Context;

import de.weltalor.umd.layer.model.phone.PhoneNetworkClass;

import java.io.UnsupportedEncodingException;

public interface PhoneInfoProvider {

   String getPhoneNumber(Context ctx);

   String getDeviceId(Context ctx);

   String getLine1Number(Context ctx);

   String getSimSerial(Context ctx);

   PhoneNetworkClass getNetworkClass(Context ctx);

   void setPhoneValue(Context ctx, String phoneNumber) throws UnsupportedEncodingException;
}
