/*
 * Holds one location fix in a builder that the built instance keeps and reads, so builder calls
 * after build() still change it. Builder setters store any value, null included, while on the
 * instance only the id and the address can change. getLatLng derives a map coordinate from
 * latitude and longitude, and equality and hashing cover all seven stored fields.
 */
package de.weltalor.umd.data.db.event;

import com.google.android.gms.maps.model.LatLng;

import de.weltalor.umd.util.ObjectUtils;

public class LocationDataImpl implements LocationData {
	
	public static class LocationDataBuilder {
		
		private Integer locationDataId;
		private Long locationDate;
		private String provider;
		private Double longitude;
		private Double latitude;
		private Float accuracy;
		private String addressString;  
		
		
		/**
		 * Constructor
		 */
		public LocationDataBuilder() {
		}
		
		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setAddressString( String addressString ) {
			this.addressString = addressString;
			return this;
		}

		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setLatitude( Double latitude ) {
			this.latitude = latitude;
			return this;
		}

		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setAccuracy( Float accuracy ) {
			this.accuracy = accuracy;
			return this;
		}

		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setProvider( String provider ) {
			this.provider = provider;
			return this;
		}

		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setLongitude( Double longitude ) {
			this.longitude = longitude;
			return this;
		}

		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setLocationDate( Long locationDate ) { 			
			this.locationDate = locationDate;
			return this;
		}

		/**
		 * NULL will set the value to null.<BR>
		 */
		public LocationDataBuilder setLocationDataId( Integer locationDataId ) {
			this.locationDataId = locationDataId;
			return this;
		}
		
		/**
		 * No checks are made; the instance shares this builder, so building twice yields two fixes
		 * with one state.
		 */
		public LocationDataImpl build() {
			return new LocationDataImpl( this );
		}  
		
	}
	private final LocationDataBuilder builder;
	
	/**
	 * Constructor
	 */
	protected LocationDataImpl( LocationDataBuilder builder ) {
		this.builder = builder;
	}
	
	public Integer getLocationDataId() 
	{
		return builder.locationDataId;
	}
 	
	public Long getLocationDate() 
	{
		return builder.locationDate;
	}
	
	/**
	 * Builds a new LatLng on each call and returns null when either coordinate is missing. LatLng
	 * clamps latitude to -90..90 and wraps longitude, so a stored longitude of 190 comes back as
	 * -170.
	 */
	public LatLng getLatLng() 
	{
		LatLng latLng;
		
		if ( getLatitude() != null && getLongitude() != null ) {		
			latLng = new LatLng( getLatitude(), getLongitude() );
		} 
		else {
			latLng = null;
		}
		
		return latLng;  
	}
	
	public String getProvider() 
	{
		return builder.provider;
	}

	/**
	 * Accepts any LocationData and compares all seven fields through its getters, so two fixes
	 * with the same coordinates but different ids or dates are unequal.
	 */
	public boolean equals(Object obj) 
	{
		boolean casted = obj != null && obj instanceof LocationData;
		if ( casted ) {
			LocationData locationData = (LocationData) obj;
			casted =
				ObjectUtils.equalsSafe( this.getLocationDataId(), locationData.getLocationDataId() ) &&
				ObjectUtils.equalsSafe( this.getLocationDate(), locationData.getLocationDate() ) &&
				ObjectUtils.equalsSafe( this.getProvider(), locationData.getProvider() ) &&
				ObjectUtils.equalsSafe( this.getLongitude(), locationData.getLongitude() ) &&
				ObjectUtils.equalsSafe( this.getLatitude(), locationData.getLatitude() ) &&
				ObjectUtils.equalsSafe( this.getAccuracy(), locationData.getAccuracy() ) &&
				ObjectUtils.equalsSafe( this.getAddressString(), locationData.getAddressString() );
		}
		return casted;
	}

	public Double getLongitude() {
		return builder.longitude;
	}

	public String getAddressString() 
	{
		return builder.addressString;
	}
	
	public Double getLatitude() {
		return builder.latitude;
	}

	public int hashCode() 
	{
		// hash start value
		int hash = builder.locationDate != null ? builder.locationDate.hashCode() + 17 | 13 : 13 ;
		
		// attributes
		if ( builder.provider != null ) {
			hash |= builder.provider.hashCode() ^ 13 ^ 17;
		}
		if ( builder.locationDataId != null ) {
			hash |= builder.locationDataId.hashCode() ^ 3;
		}

		if ( builder.longitude != null ) {
			hash |= builder.longitude.hashCode() ^ 3;
		}
		
		if ( builder.latitude != null ) {
			hash |= builder.latitude.hashCode() ^ 'I';
		}
		
		if ( builder.accuracy != null ) {
			hash |= builder.accuracy.hashCode() ^ 'I';
		}
		
		if ( builder.addressString != null ) {
			hash |= builder.addressString.hashCode() ^ 'I' ^ 31 ^ 13;
		}
		
		return hash;
	}

	public Float getAccuracy() {
		return builder.accuracy;
	}

	/**
	 * NULL will not change the value.<BR>
	 */
	public void setLocationDataId( Integer locationDataId ) 
	{
		// Unlike the builder setter, null is ignored here, so an assigned id cannot be cleared
		// through the instance.
		if ( locationDataId != null ) {
			builder.setLocationDataId( locationDataId );
		}
	}
	
	@Override
	public String toString() {
		return 
			"locationDataId= " + getLocationDataId() + 
			", locationDate= " + getLocationDate() + 
			", provider= " + getProvider() + 
			", longitude= " + getLongitude() + 
			", latitude= " + getLatitude() + 
			", accuracy= " + getAccuracy() + 
			", addressString= " + getAddressString() + 
			"";  
	}
	
	/**
	 * NULL will set the value to null.<BR>
	 */
	public void setAddressString( String addressString ) 
	{
		builder.setAddressString( addressString );
	}		
}
