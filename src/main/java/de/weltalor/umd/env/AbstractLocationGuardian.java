package de.weltalor.umd.env;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.weltalor.umd.activity.helper.RingBufferList;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.env.platform.AddressLookup;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.LocationWrapperVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractLocationGuardian{

	/*
	 * history of the last locations, at most 3 entries
	 */
	private RingBufferList locationHistory = new RingBufferList(3);
	
	/*
	 * last Location in locationHistory
	 */
	private Location lastLocation;
	
	protected final Context context; 
	protected volatile boolean active = false;
	private final Lock lock = new ReentrantLock();
	
	private String logTag = "AbstractLocationGuardian";

	public AbstractLocationGuardian(Context context, AddressLookup addressLookupLogic){
		this.context = context;
	}
	
	public static String formatAddress(Address address){
		String res = "";
		if (address != null) {
			
			String s = address.getThoroughfare() == null ? "" : address.getThoroughfare();
			String t = address.getSubThoroughfare() == null ? "" : address.getSubThoroughfare();
			String l = address.getLocality() != null ? address.getLocality() : "";
			String c = address.getCountryName();
			StringBuilder sb = new StringBuilder(20);

			sb.append(s);
			if (!s.isEmpty()) {
				if (!t.isEmpty()) {
					sb.append(" ");
					sb.append(t);
				}
			} else {
				try {
					sb.append(address.getAddressLine(0));
				} catch (Exception ex) {
					// nothing
				}
			}

			if (!l.isEmpty())
				sb.append(", ");

			sb.append(l);

			if (c != null && !c.isEmpty()) {
				String total = sb.toString();
				// The country is appended only if the text built so far does not already contain
				// it.
				if (!total.contains(c)) {
					sb.append(", ");
					sb.append(address.getCountryName());
				}
			}

			res = sb.toString();
		}
		return res;
	}
	
	
	/**
	 * Returns -1 if either point is null.
	 */
	public static final short getBearing(Location startPoint, Location endPoint){
		short bearing = -1;
		if(startPoint != null && endPoint != null){
			bearing = calculateBearing( new LatLng(startPoint.getLatitude(), startPoint.getLongitude()), 
										new LatLng(endPoint.getLatitude(), endPoint.getLongitude()));
					
				
		}
		
		return bearing;
	}
	
	/**
	 * calculates the compass-bearing (0-360degrees) between two locations
	 * @param from
	 * @param to
	 */
	public static final short calculateBearing(LatLng from, LatLng to){
		short bearing = -1;
		
		if(from != null && to != null){
			// very unlikely to happen..
			if(to.latitude == from.latitude && to.longitude == from.longitude)
				bearing = 0;
			// latitudes equal
			else if(to.latitude == from.latitude)
				bearing = to.longitude > from.longitude ? (short)90 : (short)270;
			// if longitudes equal
			else if(to.longitude == from.longitude)
				bearing = to.latitude > from.latitude ? (short)0 : (short)180;
			// all other cases
			else{
				final double p1 = from.latitude;	// lat1
				final double p3 = from.longitude;	// lon1
				
				final double p2 = to.latitude;		// lat2
				final double p4 = to.longitude;		// lon2
				
				// calculate
				final double scalarProduct = (p2 - p1)/Math.sqrt(Math.pow(p4-p3, 2)+Math.pow(p2-p1, 2));
				
				// acos yields radians in 0..pi, so this gives 0..179. Example: from (0,0) to (1,1)
				// gives 0.7071, then 0.7854 rad, then about 45.
				final short degree = (short)Math.toDegrees(Math.acos(scalarProduct));
				
				// '<=' doesnt appear..
				bearing = to.longitude > from.longitude ? degree : (short)(360-degree);
			}
		}
				
		return bearing;
	}
	
	/**
	 * applies the compass-declination to the specified bearing. the declination depends on the
	 * specified LocationWrapperVO, which is used to determine the geographically position.
	 * 
	 * @param bearing
	 * 		bearing which will be changed
	 * @param loc
	 * 		geographically location to determine the declination
	 * @return
	 * 		altered bearing (declination applied)
	 */
	public static short applyDeclination(short bearing, LocationWrapperVO loc){
		if(loc != null && loc.getLocation() != null){
			final float lat = Double.valueOf(loc.getLocation().getLatitude()).floatValue();
			final float lon = Double.valueOf(loc.getLocation().getLongitude()).floatValue();
			final float alt = Double.valueOf(loc.getLocation().getAltitude()).floatValue();
			
			final GeomagneticField gmf = new GeomagneticField(lat, lon, alt, new Date().getTime());
			
			// The compound assignment casts the float sum back to short, dropping the fraction.
			// The result is not wrapped into 0..359.
			bearing += gmf.getDeclination();
		}
		
		return bearing;
	}
	
	/**
	 * applies the declination to the specified bearing (see applyDeclination(short, LocationWrapperVO)).
	 * 
	 * @param bearing
	 * @param loc
	 * 		location-array, only the first entry is used to determine the declination
	 * @return
	 */
	public static short applyDeclination(short bearing, LocationWrapperVO...loc){
		if(loc != null && loc.length > 0)
			bearing = applyDeclination(bearing, loc[0]);
		
		return bearing;
	}
	
	/**
	 * get the position in degree from itself to the last element in the passed array.
	 * @param locations
	 * 		must not be null
	 * @return
	 * 		-1 if the array is invalid or null.
	 */
	public static final short getBearing(LocationWrapperVO...locations){
		// At least two entries are needed. The bearing runs from the last element to the first.
		if(locations == null || locations.length <= 1)
			return -1;
		LocationWrapperVO start = locations[locations.length-1];
		LocationWrapperVO end = locations[0];
		
		if(start != null && end != null)
			return getBearing(start.getLocation(), end.getLocation());
		else
			return -1;
	}
	
	public void deactivate() {
		this.active = false;
	}

	public LocationWrapperVO[] getLastLocations(int number, boolean clear) {
		// The count is capped at the history capacity. A count of zero or less, or an empty
		// history, returns null rather than an empty array.
		if (number > 3)
			number = 3;

		LocationWrapperVO[] result = null;
		try {
			lock.lock();
		
				if (number > 0 && this.locationHistory.size() > 0) {
					final LocationWrapperVO[] lwArray = new LocationWrapperVO[this.locationHistory.size()];
					this.locationHistory.toArray(lwArray);
					
					List<LocationWrapperVO> results = new ArrayList<LocationWrapperVO>(
							this.locationHistory.size());
					// Walks the history array from its end backwards, so the result order is the
					// reverse of the history order.
					for (int i = lwArray.length - 1; i >= 0; --i) {
						if (results.size() < number) {
							LocationWrapperVO lw = lwArray[i];
							if (lw != null) {
								if (lw.getLocation() != null
										&& isAccurate(lw.getLocation())) {
									results.add(lw);
								}
							}
						}
	
					}
					
					result = results.toArray(new LocationWrapperVO[results.size()]);
				}
		
			// Clearing also drops lastLocation, so the next non-null location is always treated as
			// significant.
			if (clear) {
				Logger.warn(this.logTag, "## mLastLocation deleted!");
				this.locationHistory = new RingBufferList(3);
				this.lastLocation = null;
			}
		
		} finally {
			lock.unlock();
		}
		
		return result;
	}

	public void onLocationChanged(Location location) {
		if (location != null ) {
			try{
				lock.lock();

			// The first location after start or clear is always accepted. Otherwise the subclass
			// decides what counts as significant.
			if (this.lastLocation == null || isSignificantChange(location, this.lastLocation)) {
				
				Logger.warn(this.logTag, "## onChangedLocation: " + location.getLatitude() + " " + location.getLongitude());
				
				// The country lookup is told only about significant changes, with longitude passed
				// before latitude.
				CountryIdentifier.getInstance().onLocationChanged(context, location.getLongitude(), location.getLatitude(), location.getTime());
				// only update if location is accurate enough
				if (isAccurate(location)) {
					locationHistory.add(new LocationWrapperVO(location));
					this.lastLocation = location;
				}
			}
			}finally{
				lock.unlock();
			}
			
			// Reported outside the lock and for every non-null location, even one not added to the
			// history.
			EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.LOCATION_UPDATE);
		} else {
			Logger.warn(this.logTag, "## onChangedLocation: Location is null!");
		}

	}

	abstract public void onUpdate(long sampleIntervalInSeconds, long sampleSize);

	protected abstract boolean isSignificantChange(Location location,
			Location lastLocation);
	
	// every location is accepted as accurate
	private final boolean isAccurate(Location loc){
		// Always true, so every significant location enters the history.
		return true;
	}

}
