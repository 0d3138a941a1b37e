/*
 * Holds a network's signal reading: network id, network category and strength in dBm. The builder
 * either starts empty or derives category and strength from an Android Context and a
 * SignalStrengthWrapper, and the built instance keeps that builder and reads it. After build only
 * the network id can change, and null is ignored there.
 */
package de.weltalor.umd.data.db.event;

import android.content.Context;

import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.util.NetworkCategory;
import de.weltalor.umd.util.ObjectUtils;

public class SignalInfoImpl implements SignalInfo {
	
	
	public static class SignalInfoBuilder {
		
		private Integer networkId;
		private NetworkCategory category;
		private Double signalStrength;
		
		/**
		 * Creates an empty builder.
		 */
		public SignalInfoBuilder() {
			this( null, null );
		}
		
		/**
		 * Delivers a neutral/empty instance when the signal strength is NULL.
		 */
		public SignalInfoBuilder( Context context, SignalStrengthWrapper signalStrength ) {
			// Without a wrapper or an inner strength the builder stays empty and the Context is
			// not used. By the formula below, raw 0 gives -113 dBm and raw 31 gives -51.
			if ( signalStrength != null && signalStrength.getSignalStrength() != null ) {
				setCategory( NetworkCategory.fromContext( context ) );
				// Converts GSM signal strength to dBm as 2 * value - 113. For example, 15 gives
				// -83.
				// The raw value 99 means the strength is unknown, so the strength stays null.
				int gsmSignalStrength = signalStrength.getSignalStrength().getGsmSignalStrength();
				if ( gsmSignalStrength != 99 ) {
					setSignalStrength( Double.valueOf( 2 * gsmSignalStrength - 113 ) );
				}
			}
		}
		
		public SignalInfoBuilder setCategory( NetworkCategory category ) {
			this.category = category;
			return this;
		}
		
		public SignalInfoBuilder setSignalStrength( Double signalStrength ) {
			this.signalStrength = signalStrength;
			return this;
		}
		
		/**
		 * setter
		 * @param networkId
		 */
		public SignalInfoBuilder setNetworkId( Integer networkId )
		{
			this.networkId = networkId;
			return this;
		}
		
		public SignalInfoImpl build() {
			return new SignalInfoImpl( this );
		}

		public SignalInfoBuilder setCategoryId( Integer categoryId ) {
			// A null id maps to NetworkCategory.UNKNOWN rather than null, so getCategoryId then
			// returns that category's id; only a never-set category reads as null.
			setCategory( categoryId != null ? NetworkCategory.fromId( categoryId ) : NetworkCategory.UNKNOWN );
			return this;
		}
		
	}
	
	private final SignalInfoBuilder builder;
	
	/**
	 * Creates an signal information.
	 * @param builder
	 */
	protected SignalInfoImpl( SignalInfoBuilder builder  ) {
		this.builder =  builder;
	}
	
	public Integer getCategoryId() 
	{
		return builder.category != null ? Integer.valueOf( builder.category.getId() ) : null;
	}
	
	public Double getSignalStrength() 
	{
		return builder.signalStrength;
	}
	
	public Integer getNetworkId()
	{
		return builder.networkId;
	}
	
	public boolean equals( Object obj ) {
		boolean casted = obj != null && obj instanceof SignalInfo;
		if ( casted ) {
			 SignalInfo signalInfo = (SignalInfo) obj;
			 casted =
				ObjectUtils.equalsSafe( this.getNetworkId(), signalInfo.getNetworkId() )
				&& ObjectUtils.equalsSafe( this.getCategoryId(), signalInfo.getCategoryId() )
				&& ObjectUtils.equalsSafe( this.getSignalStrength(), signalInfo.getSignalStrength() );
		}
		return casted;
	}
	
	public int hashCode() {
		// Starts from (id ^ 31 ^ 7) | 3, since ^ binds tighter than |; later steps only OR bits
		// in.
		int hash = builder.networkId != null ? builder.networkId.hashCode() ^ 31 ^ 7 | 3 : 3 ;
		if ( builder.signalStrength != null ) {
			hash |= builder.signalStrength.hashCode() >>> 32;
		}
		if ( builder.category != null ) {
			hash |= builder.category.hashCode() ^ 3;
		}
		return hash;
	}
	
	/**
	 * Set network id.
	 */
	public void setNetworkId( Integer networkId ) 
	{
		// null is ignored, so the id cannot be cleared; an EmergencyEventImpl that copied this id
		// earlier keeps its own copy.
		if ( networkId != null ) {
			builder.setNetworkId( networkId );
		}
	}
}
