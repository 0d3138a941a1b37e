/*
 * Turns database cursor rows into sensor-to-account id pairs. listFromCursor builds one
 * SensorAccountVO per row, and the builder stores SensorSid as the second id and AccountSid as the
 * first, with SQL NULL becoming null.
 */
package de.weltalor.umd.vo;

import android.database.Cursor;

import de.weltalor.umd.data.db.event.IdPairCorrelation;

import java.util.LinkedList;
import java.util.List;

public class SensorAccountVO extends IdPairCorrelation {
	
	public static List listFromCursor(Cursor src) {
		List results = new LinkedList();
		
		// A null or closed cursor gives an empty list. An IllegalArgumentException ends the loop
		// and keeps the rows already read. Reading starts after the cursor's current position.
		if((src!=null)&&!src.isClosed()) {
			try {
				while(src.moveToNext()) {
					results.add(new SensorAccountBuilder(src).build());
				}
			} catch(IllegalArgumentException ex) {
				
			}
		}
		
		return results;
	}

	private SensorAccountVO(SensorAccountBuilder builder) {
		super(builder);
	}
	
	public static class SensorAccountBuilder extends IdPairCorrelationBuilder {
		
		public SensorAccountBuilder(Cursor data) {
			this(data,false);
		}
		
		/**
		 * With next set, the cursor moves one row before reading, and the result of that move is
		 * not checked.
		 */
		public SensorAccountBuilder(Cursor data, boolean next) {
			super();
			if((data!=null)&&!data.isClosed()) {
				if(next)
					data.moveToNext();

				int bsid = data.getColumnIndex("SensorSid");
				withSecondId(data.isNull(bsid)?null:data.getInt(bsid));
				
				int asid = data.getColumnIndex("AccountSid");
				withFirstId(data.isNull(asid)?null:data.getInt(asid));
				
			}
		}

		@Override
		public SensorAccountVO build() {
			return new SensorAccountVO(this);
		}

	}

}
