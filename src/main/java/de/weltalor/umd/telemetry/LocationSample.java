package de.weltalor.umd.telemetry;

import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.vo.LocationWrapperVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetriedaten eines Standorts mit Zeitstempel.
 */
public class LocationSample implements TimedJsonEntry {
  /**
	 * Builder fuer ein LocationSample.
	 */
	public static class LocationSampleBuilder {

		/**
		 * Fahrtrichtung in Grad (0 bis 360), -1 falls nicht gesetzt.
		 */
		private Short heading = -1;

		/**
		 * Zeitstempel
		 */
		private Long timestamp;

		/**
		 * Geo-Latitude in Grad * 3.6E6
		 */
		private Integer latitude;

		/**
		 * Geo-Longitude in Grad * 3.6E6
		 */
		private Integer longitude;

		/**
		 * Genauigkeit der Position, als Int * 2 abgelegt.
		 */
		private Integer accuracy;

		/**
		 * Null or out-of-range values are ignored, so the previous heading stays, -1 by default.
		 */
		public LocationSampleBuilder setHeading(Short positionHeading) {
			if ( (positionHeading != null) &&
					  (positionHeading >= 0) &&
					  (positionHeading <= 360) ) {
				this.heading = positionHeading;
			}

			return this;
		}

		/**
		 * Erstellt einen Builder auf Basis der Positionsdaten
		 * des Android-Betriebssystems. Ohne Positionsdaten
		 * bleiben Genauigkeit und Koordinaten auf -1.
		 *
		 * @param locationWrapperVO Location aus Telemetrie-Sammlung
		 *                          auf Basis des Betriebssystems.
		 */
		public LocationSampleBuilder(LocationWrapperVO locationWrapperVO) {
			super();

			// -1 marks missing location data. The timestamp stays null in that case.
			this.accuracy = -1;
			this.longitude = -1;
			this.latitude = -1;

			if (locationWrapperVO != null && locationWrapperVO.getLocation() != null) {
				setAccuracy(locationWrapperVO.getLocation().getAccuracy());
				setLongitude(locationWrapperVO.getLocation().getLongitude());
				setLatitude(locationWrapperVO.getLocation().getLatitude());
				setTimestamp(locationWrapperVO.getTimestamp());
			}//if
		}

		public LocationSampleBuilder setTimestamp(Long newTimestamp) {
			this.timestamp = newTimestamp;
			return this;
		}

		public LocationSampleBuilder setLatitude(Double latitude) {
			// The cast truncates toward zero: 50.5 degrees gives 181,800,000. 180 degrees gives
			// 648,000,000, which fits in an int.
			this.latitude = latitude != null ? (int) (latitude * 3.6E6d) : null;
			return this;
		}

		public LocationSampleBuilder setLongitude(Double longitude) {
			this.longitude = longitude != null ? (int) (longitude * 3.6E6d) : null;
			return this;
		}

		public LocationSampleBuilder setAccuracy(Float newAccuracy) {
			// The fraction is dropped before doubling: 12.7 becomes 12 and is stored as 24.
			this.accuracy = newAccuracy != null ? newAccuracy.intValue() * 2 : null;
			return this;
		}

		public LocationSample build() {
			return new LocationSample(this);
		}
	}

	/**
	 * Erstellt aus einem Array von Location-Samples aus
	 * der OS-Umgebung LocationSamples im UMD-Format.
	 *
	 * @param locationArray Optional Samples der letzten Zeitspanne
	 * @param value Fahrtrichtung fuer alle Samples
	 * @return Array der LocationSamples oder <code>null</code>,
	 * 		   wenn keine Samples vorhanden sind
	 */
	public static LocationSample[]  fromVos(LocationWrapperVO[] locationArray, short value)
	{
		// Returns null, not an empty array, for null or empty input. Every sample gets the same
		// heading.
		LocationSample[] jsonLocationArray = null;

		// kopiere vorhandenen Log
		if (locationArray != null && locationArray.length > 0) {
			jsonLocationArray = new LocationSample[locationArray.length];

			for (int index = 0; index < locationArray.length; index++) {
				LocationSampleBuilder locationSampleBuilder = new LocationSampleBuilder(locationArray[index]).setHeading(value);
				jsonLocationArray[index] = locationSampleBuilder.build();
			}
		}

		return jsonLocationArray;
	}

	@Override
	public JSONObject toJson() throws JSONException {

		// org.json removes a key put with a null value, so null fields and an unset heading (-1)
		// are left out of the output.
		JSONObject jsonLocation =
				new JSONObject();

		jsonLocation.put(
				"accuracy",
				this.builder.accuracy);
		jsonLocation.put(
				"geoLongitude",
				this.builder.longitude);
		jsonLocation.put(
				"geoLatitude",
				this.builder.latitude);
		jsonLocation.put(
				"heading",
				this.builder.heading != -1
				  ? this.builder.heading
				  : null);
		jsonLocation.put(
				"timestamp",
				this.builder.timestamp);

		return jsonLocation;
 	}

	/**
	 * Positionsdaten des Samples
	 */
	private final LocationSampleBuilder builder;

	/*
	 * ------------------------------------------------------------------------
	 *
	 *                             G e t t e r
	 *
	 * ------------------------------------------------------------------------
	 */

	public Integer getAccuracy2() {
		return this.builder.accuracy;
	}

	public Short getHeading() {
		return this.builder.heading;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares all five fields, timestamp included.
		boolean isEqual = false;

		if ( (obj != null) &&
				 (obj instanceof LocationSample) ) {
			LocationSample other = (LocationSample) obj;

			isEqual =
		    ObjectUtils.equalsSafe(
		    		this.builder.accuracy, other.getAccuracy2())   &&
				ObjectUtils.equalsSafe(
		    		this.builder.longitude, other.getLongitude2()) &&
		    ObjectUtils.equalsSafe(
		    		this.builder.latitude, other.getLatitude2())   &&
		    ObjectUtils.equalsSafe(
		    		this.builder.heading, other.getHeading())      &&
	      ObjectUtils.equalsSafe(
	      		this.builder.timestamp, other.getTimestamp());
		}

		return isEqual;
	}

	public Integer getLatitude2() {
		return this.builder.latitude;
	}

	public Integer getLongitude2() {
		return this.builder.longitude;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal samples hash equally.
		int result = 13;

		if (this.builder.accuracy != null) {
			result = 13 | (this.builder.accuracy.hashCode() ^ 89 ^ 19);
		}

		if (this.builder.longitude != null) {
			result |= this.builder.longitude.hashCode() ^ 31 ^ 7;
		}

		if (this.builder.latitude != null) {
			result |= this.builder.latitude.hashCode() >>> 32;
		}

		if (this.builder.heading != null) {
			result |= this.builder.heading.hashCode() ^ 3;
		}

		if (this.builder.timestamp != null) {
			result |= this.builder.timestamp.hashCode() + 17;
		}

		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Stays "<error>" if toJson throws.
		String representation = "<error>";

		try {
			JSONObject json = toJson();

			representation = json.toString();
		} catch (Exception exception) {
			// quit silently
		}

		return representation;
	}

	public Long getTimestamp() {
		return this.builder.timestamp;
	}

	/**
	 * Konstruktor fuer den Builder
	 *
	 * @param builder builder fuer die LocationSample
	 */
	private LocationSample
	  (LocationSampleBuilder builder) {
		// Keeps the builder itself, so setters called on the builder after build() change this
		// sample.
		this.builder = builder;
	}

	/**
	 * Ohne Wirkung.
	 */
	@Override
	public void setTimestamp(long newTimestamp) {
	}

}
