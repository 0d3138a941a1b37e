/*
 * Value object for a device's state code, crash index and creation time, read from a Bundle or
 * from a protocol message's variable header. The nested builder collects the fields, and build()
 * passes the builder itself to the DeviceState, whose getters read the builder's fields directly.
 * Any setter called on that builder after build() therefore also changes every DeviceState already
 * built from it. Ordering looks only at the state, while equality checks state and crash index.
 */
package de.weltalor.umd.vo;

import android.os.Bundle;

import de.weltalor.umd.accessory.protocol.ProtocolMessage;

public class DeviceState implements Comparable {
    
	/**
	 * Shared with the builder that created this object, not a copy of its values.
	 */
	private DeviceStateBuilder data;

    private DeviceState(DeviceStateBuilder data) {
		super();
		this.data=data;
	}

	public int getCrashIndex() {
		return data.crashIndex;
	}

	/**
	 * Only the state is compared, and -1 gets special handling: 3 vs 5 gives -2, 3 vs -1 gives +1,
	 * and -1 on this side gives 0 against any state. A null argument also gives 0.
	 */
	public int compareState(DeviceState another) {
		if(another!=null) {
			if(this.getState()!=-1)
				return another.getState()==-1?+1:this.getState()-another.getState();
		}
		
		return 0;
	}
	
	public int getState() {
		return data.state;
	}
	
	@Override
	public int compareTo(Object another) {
		return this.compareState((DeviceState)another);
	}
	
	public long getTimestamp() {
		return data.timestamp;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj!=null && obj instanceof DeviceState) {
			DeviceState that = (DeviceState)obj;
			return (that.getCrashIndex()==this.getCrashIndex())&&(that.getState()==this.getState());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 
			((int) getState() ^ 0b0001_1111 ^ 0x7 ^ 0b0011) | 0b1101
		|	((int) getCrashIndex() ^ 0x8F ^ 'Y')
		|	(int) (this.getTimestamp()>>>32)
		;
	}
	
	
    public static class DeviceStateBuilder {

        private int crashIndex;
        private int state;
        private long timestamp;

        /**
         * Starts from an empty Bundle, so state and crash index stay 0.
         */
        public DeviceStateBuilder() {
            this(new Bundle());
        }

        /**
         * A null message becomes a null Bundle, which leaves both fields at 0.
         */
        public DeviceStateBuilder(ProtocolMessage msg) {
            this(msg!=null?msg.getVariableHeader():null);
        }

        /**
         * Each key is read only if present, so a missing key keeps the field at 0. The timestamp
         * is taken when the builder is constructed, not when build() is called.
         */
        public DeviceStateBuilder(Bundle bar) {
            if(bar!=null) {
                // the crash index can be optional:
                if(bar.containsKey("state"))
                        this.setState(bar.getInt("state"));
                if(bar.containsKey("crashIndex"))
                        this.setCrashIndex(bar.getInt("crashIndex"));
            }
            setTimestamp(System.currentTimeMillis());
        }

        public DeviceState build() {
            DeviceState result = new DeviceState(this);
            return result;
        }

        public DeviceStateBuilder setCrashIndex(int crashIndex) {
            this.crashIndex = crashIndex;
            return this;
        }
        public DeviceStateBuilder setState(int state) {
            this.state = state;
            return this;
        }
        protected DeviceStateBuilder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
        }

    }
	
}
