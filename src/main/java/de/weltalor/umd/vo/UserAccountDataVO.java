/*
 * User account record built from a cursor row or a Parcel, with static helpers that read whole
 * cursors or search a list. writeToParcel and the Parcel builder must keep the same field order
 * and types. In the cursor builder, database columns land in inherited fields with different
 * names, such as LicensePlate into domain and ValidFrom into expiry time.
 */
package de.weltalor.umd.vo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.data.db.event.UserAccountRecord;
import de.weltalor.umd.util.HashUtils;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserAccountDataVO extends UserAccountRecord implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getNote());
		// Null numbers and enums are written as -1, and the Parcel builder reads them back as -1.
		dest.writeLong(this.getTimestamp()!=null?this.getTimestamp():-1);
		dest.writeString(this.getEmail());
		dest.writeInt(this.getUserAccountGroupId()!=null?this.getUserAccountGroupId():-1);
		dest.writeInt(this.getAction()!=null?this.getAction().getValue():-1);
		dest.writeString(this.getLogin());
		dest.writeInt(this.getStatus()!=null?this.getStatus().getValue():-1);
		dest.writeInt(this.getUserAccountId()!=null?this.getUserAccountId():-1);
		dest.writeInt(this.getType()!=null?this.getType().getValue():-1);
		dest.writeString(this.getName());
		dest.writeString(this.getPassword());
	}
	
	/**
	 * Returns the first non-null element whose status is the same reference as the given status,
	 * or null for a null list or no match. The loop stops as soon as result is set. Elements must
	 * be UserAccount instances, or the cast throws.
	 */
	public static final UserAccount findFirstWithStatus(List aList, final UserAccountStatus status) {
		UserAccount result = null;
		
		if(aList!=null) {
			for(int i=0;(i<aList.size())&&(result==null); i++) {
				result = (UserAccount)aList.get(i);
				if((result==null)||(result.getStatus()!=status)) {
					result = null;
				}
			}
		}
		
		return result;
	}
	
	public static List listFromCursor(Cursor src) {
		List results = new LinkedList();
		
		if((src!=null)&&!src.isClosed()) {
			try {
				while(src.moveToNext()) {
					results.add(new UserAccountDataBuilder(src).build());
				}
			} catch(IllegalArgumentException ex) {
				
			}
		}
		
		return results;
	}

	/**
	 * Keys are the last eight characters of HashUtils.md5 of LicensePlate, and values are the
	 * row's Sid. A repeated key keeps the later Sid. Any exception, not only
	 * IllegalArgumentException, ends reading and keeps the entries added so far.
	 */
	public static Map mapPlateToSid(Cursor src) {
		Map results = new HashMap();
		
		if((src!=null)&&!src.isClosed()) {
			try {
				while(src.moveToNext()) {
					String md5 = HashUtils.md5(src.getString(src.getColumnIndex("LicensePlate")));
					// Needs a hash of at least eight characters; a shorter one throws, which ends
					// the loop.
					String hash = md5.substring(md5.length()-8, md5.length());
					results.put(hash, src.getInt(src.getColumnIndex("Sid")));
				}
			} catch(Exception ex) {
				
			}
		}
		
		return results;
	}

	public static final Creator<UserAccountDataVO> CREATOR = new Creator<UserAccountDataVO>() {
		
		@Override
		public UserAccountDataVO[] newArray(int size) {
			UserAccountDataVO[] result = new UserAccountDataVO[size];
			return result;
		}
		
		@Override
		public UserAccountDataVO createFromParcel(Parcel source) {
			// Goes through the Parcel builder, so reading follows writeToParcel's order.
			UserAccountDataVO result = new UserAccountDataBuilder(source).build();
			return result;
		}
	};

	private UserAccountDataVO(UserAccountDataBuilder build) {
		super(build);
	}
	
	public static class UserAccountDataBuilder 
	extends UserAccountRecord.UserAccountRecordBuilder {
		
		public UserAccountDataBuilder(Parcel src){
			// Reads in writeToParcel's order: note, timestamp, email, group id, action, login,
			// status, user account id, type, name, password. Changing either side alone shifts
			// every later field.
			super(
				src.readString()
				,src.readLong()
				,src.readString()
				,src.readInt()
				,src.readInt()
				,src.readString()
				,src.readInt()
				,src.readInt()
				,src.readInt()
				,src.readString()
				,src.readString()
			);
		}

		public UserAccountDataBuilder(Cursor src) {
			this(src,false);
		}

		/**
		 * Maps Alias to full name, Sid to user id, AccountId to login name, MainAccountSid to
		 * account id, LicensePlate to domain, ValidFrom to expiry time, and Type and State through
		 * fromValue. A SQL NULL becomes null.
		 */
		public UserAccountDataBuilder(Cursor src, boolean next) {
			super();
			if((src!=null)&&!src.isClosed()) {
				if(next)
					src.moveToNext();

				int valueCFN = src.getColumnIndex("Alias");
				this.withFullName(src.isNull(valueCFN)?null:src.getString(valueCFN));

				int valueSID = src.getColumnIndex("Sid");
				this.withUserId(src.isNull(valueSID)?null:src.getInt(valueSID));

				int valueLID = src.getColumnIndex("AccountId");
				this.withLoginName(src.isNull(valueLID)?null:src.getString(valueLID));

				int valueTYP = src.getColumnIndex("Type");
				this.withType(UserAccountType.fromValue(src.isNull(valueTYP)?null:src.getInt(valueTYP)));

				int valueERR = src.getColumnIndex("MainAccountSid");
				this.withAccountId(src.isNull(valueERR)?null:src.getInt(valueERR));

				int valueCR = src.getColumnIndex("LicensePlate");
				this.withDomain(src.isNull(valueCR)?null:src.getString(valueCR));

				int xpCR = src.getColumnIndex("ValidFrom");
				this.withExpiryTime(src.isNull(xpCR)?null:src.getLong(xpCR));

				int valueSTAT = src.getColumnIndex("State");
				this.withStatus(UserAccountStatus.fromValue(src.isNull(valueSTAT)?null:src.getInt(valueSTAT)));

			}
		}

		public UserAccountDataVO build() {
			return new UserAccountDataVO(this);
		}
	}

}
