/*
 * Sensor record on top of UserAccountCorrelationRecord, filled from a cursor row, a SensorEvent or
 * a Parcel. The cursor builder stores sensor columns in inherited fields with person-like names,
 * such as MacAddress into title and the firmware versions into last and first name. writeToParcel
 * and the Parcel builder constructor must read and write the same fields in the same order and
 * types. Sorting uses the sensor type, and equality adds the sensor type to the superclass check.
 */
package de.weltalor.umd.vo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccountCorrelationRecord;
import de.weltalor.umd.util.ObjectUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SensorDataVO extends UserAccountCorrelationRecord implements Parcelable, Comparable {

	/**
	 * A null or closed cursor gives an empty list. An IllegalArgumentException stops reading and
	 * returns the rows built so far.
	 */
	public static List listFromCursor(Cursor src) {
		List results = new LinkedList();
		
		if((src!=null)&&!src.isClosed()) {
			try {
				while(src.moveToNext()) {
					results.add(new SensorDataBuilder(src).build());
				}
			} catch(IllegalArgumentException ex) {
				
			}
		}
		
		return results;
	}

	/**
	 * Maps each MacAddress to its AccountSid narrowed from long to int. A later row with the same
	 * MAC replaces the earlier entry.
	 */
	public static Map accountSidByMac(Cursor src) {
		Map results = new HashMap();
		
		if((src!=null)&&!src.isClosed()) {
			try {
				while(src.moveToNext()) {
					results.put(src.getString(src.getColumnIndex("MacAddress")), (int)src.getLong(src.getColumnIndex("AccountSid")));
				}
			} catch(IllegalArgumentException ex) {
				
			}
		}
		
		return results;
	}
	
	@Override
	public int compareTo(Object another) {
		return compareKey((SensorDataVO)another);
	}
	
	/**
	 * Non-null types compare as strings. A null type sorts after a non-null one (this null gives
	 * +1, the other null gives -1), and two nulls give 0. A null argument gives -1.
	 */
	public int compareKey(SensorDataVO another) {
		if(another!=null) {
			if(getSensorType()!=null) {
				return another.getSensorType()!=null?getSensorType().compareTo(another.getSensorType()):-1;
			}
			if(another.getSensorType()!=null) {
				return +1;
			}
			// key is null on both sides:
			return 0;
		}
		return -1;
	}

	@Override
	public boolean equals(Object another) {
		// The superclass check must pass. The sensor types must also match, null-safely, but only
		// when the other object is a SensorDataVO.
		return 	super.equals(another)
			&&	(!(another instanceof SensorDataVO) || ObjectUtils.equalsSafe(getSensorType(), ((SensorDataVO)another).getSensorType()))
			;
	}

	@Override
	public int hashCode() {
		// ORs the sensor type's hash into the superclass hash when the type is set, so equal
		// objects still hash alike.
		int hashCode = super.hashCode();
		if(getSensorType()!=null)
			hashCode |= getSensorType().hashCode()^0x49^0b0011;
		return hashCode;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getSensorModel());
		// Null numeric fields are written as -1 and come back as -1, not null.
		dest.writeLong(this.getEventDate()!=null?this.getEventDate():-1);
		dest.writeInt(this.getEmergencyEventId()!=null?this.getEmergencyEventId():-1);
		dest.writeString(this.getSensorName());
		dest.writeString(this.getSensorCode());
		dest.writeString(this.getDescription());
		dest.writeInt(this.getUserAccountId()!=null?this.getUserAccountId():-1);
		dest.writeString(this.getSensorType());
		// The status travels as its numeric value.
		dest.writeInt(this.getSensorStatus()!=null?this.getSensorStatus().getValue():-1);
		// Read back as the last value by SensorDataBuilder(Parcel), where 0 means false.
		dest.writeByte((byte)(Boolean.TRUE.equals(this.isCancelled())?1:0));
	}

	/**
	 * Recreates instances through the Parcel builder constructor, so reading follows
	 * writeToParcel's order.
	 */
	public static final Creator<SensorDataVO> CREATOR = new Creator<SensorDataVO>() {
		
		@Override
		public SensorDataVO[] newArray(int size) {
			SensorDataVO[] result = new SensorDataVO[size];
			return result;
		}
		
		@Override
		public SensorDataVO createFromParcel(Parcel source) {
			SensorDataVO result = new SensorDataVO(new SensorDataBuilder(source));
			return result;
		}
	};

	private SensorDataVO(SensorDataBuilder builder) {
		super(builder);
	}

	public static class SensorDataBuilder
		extends UserAccountCorrelationRecord.UserAccountCorrelationRecordBuilder {

		public SensorDataBuilder() {
			super();
		}
		
		public SensorDataBuilder(Parcel src){
			// The argument order mirrors writeToParcel: model, date, emergency id, name, code,
			// description, user account id, type, status, cancelled. Changing either side alone
			// misassigns every later field.
			super(
				src.readString(), 
				src.readLong(), 
				src.readInt(), 
				src.readString(), 
				src.readString(), 
				src.readString(), 
				src.readInt(), 
				src.readString(), 
				src.readInt(), 
				src.readByte() != 0
			);
		}
		
		public SensorDataBuilder(Cursor src) {
			this(src,false);
		}

		/**
		 * Copies the event's fields, passing the status as its numeric value or null, then links
		 * the event's user account through withCorrelation.
		 */
		public SensorDataBuilder(SensorEvent src) {
			super(
				src.getSensorModel(), 
				src.getEventDate(), 
				src.getEmergencyEventId(), 
				src.getSensorName(), 
				src.getSensorCode(), 
				src.getDescription(), 
				src.getUserAccountId(), 
				src.getSensorType(), 
				src.getSensorStatus()!=null?src.getSensorStatus().getValue():null, 
				src.isCancelled()
			);
			if(src!=null){
				withCorrelation(src.getUserAccount());
			}
		}

		/**
		 * Maps columns to inherited fields: HardwareVersion to middle name, RegistrationDate to
		 * timestamp, Sid to user id, FirmwareVersionMajor and Minor to last and first name,
		 * ProtocolVersion to nick name, AccountSid to account id, MacAddress to title and State to
		 * status code. A SQL NULL becomes null.
		 */
		public SensorDataBuilder(Cursor src, boolean readNext) {
			if((src!=null)&&!src.isClosed()) {
				if (readNext)
					src.moveToNext();
				
				int valueCHW = src.getColumnIndex("HardwareVersion");
				withMiddleName(src.isNull(valueCHW)?null:src.getString(valueCHW));
				
				int valueCTs = src.getColumnIndex("RegistrationDate");
				withTimestamp(src.isNull(valueCTs)?null:src.getLong(valueCTs));

				int valueCSI = src.getColumnIndex("Sid");
				withUserId(src.isNull(valueCSI)?null:src.getInt(valueCSI));

				int valueCFM = src.getColumnIndex("FirmwareVersionMajor");
				withLastName(src.isNull(valueCFM)?null:src.getString(valueCFM));

				int valueCFm = src.getColumnIndex("FirmwareVersionMinor");
				withFirstName(src.isNull(valueCFm)?null:src.getString(valueCFm));

				int valueCPV = src.getColumnIndex("ProtocolVersion");
				withNickName(src.isNull(valueCPV)?null:src.getString(valueCPV));

				int valueCGID = src.getColumnIndex("AccountSid");
				withAccountId(src.isNull(valueCGID)?null:src.getInt(valueCGID));
				
				int valueCMAC = src.getColumnIndex("MacAddress");
				withTitle(src.isNull(valueCMAC)?null:src.getString(valueCMAC));

				int valueCSC = src.getColumnIndex("State");
				withStatusCode(src.isNull(valueCSC)?null:src.getInt(valueCSC));

				int valueCREG = src.getColumnIndex("RegisteredInBackend");
				// 0 gives false, any other value gives true, and NULL gives null.
				withActive(src.isNull(valueCREG)?null:src.getInt(valueCREG)!=0);
			}
		}

		@Override
		public SensorDataVO build() {
			return new SensorDataVO(this);
		}

	}


}
