package de.weltalor.umd.vo;

/**
 * Pair of doubles whose equality and hash use the values truncated to long, so fractional parts
 * are ignored.
 */
public class DoublePair {
	
	private final double first;
	private final double second;
	
	public DoublePair(double first, double second) {
		this.first=first;
		this.second=second;
	}

	public double getSecond() {
		return second;
	}

	public double getFirst() {
		return first;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj!=null && obj instanceof DoublePair) {
			DoublePair that = (DoublePair)obj;
			// Compares values truncated toward zero: (1.9, 2.1) equals (1.0, 2.0) because both
			// become (1, 2).
			return (Double.valueOf(that.getSecond()).longValue()==Double.valueOf(this.second).longValue())&&(Double.valueOf(that.getFirst()).longValue()==Double.valueOf(this.first).longValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same truncated parts so that equal pairs hash alike, e.g. (1.9, 2.1) gives 1*59
		// + 2*129 = 317.
		return (int) (((long) this.first)*59L+((long) this.second)*129L);
	}
	
}
