/*
 * A stored location fix with id, date, provider, coordinates, accuracy and address; only the id
 * and address have setters.
 */
package de.weltalor.umd.data.db.event;

import com.google.android.gms.maps.model.LatLng;

public interface LocationData {
	Integer getLocationDataId();
	
	Long getLocationDate();
	
	LatLng getLatLng();
	
	void setAddressString( String addressString );
	
	String getProvider();
	
	Double getLongitude();
	
	String getAddressString();
	
	Double getLatitude();
	
	Float getAccuracy();

	void setLocationDataId( Integer locationDataId );
}
