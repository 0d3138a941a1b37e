package de.weltalor.umd.poll;

/**
 * An inclusive range of minutes of the day, 0 to 1439. Start may equal end, which gives a single
 * minute.
 */
public class MinuteInterval {
  
  private final int start;
  private final int end;
  
  /**
   * Creates a new interval of minutes of the day.
   * 
   * @param start The start minute. Must not be negative.
   * @param end The end minute. Must not be less than start and must be less than 1440.
   */
  public MinuteInterval(final int start, final int end) {
    if (start < 0 || end < 0) {
      throw new IllegalArgumentException("Illegal argument. Only positive numbers allowed");
    }
    if (start > end) {
      throw new IllegalArgumentException("End starts before the starting point. Arguments switched?");
    }
    if (end >= 24 * 60) {
      throw new IllegalArgumentException("Unsupported minutes: " + end);
    }
    this.start = start;
    this.end = end;
  }

  /**
   * @return the end
   */
  public int getEnd() {
    return end;
  }
  
  /**
   * Checks whether a supplied minute of day lies inside this interval.
   * @param minuteOfDay The minute of day to check for.
   * @return <code>true</code> if the supplied minute of day lies inside this interval it returns <code>true</code>. 
   */
  public boolean contains(final int minuteOfDay) {
    // Both ends count: [60, 90] contains 60 and 90 but not 91.
    return this.start <= minuteOfDay && minuteOfDay <= this.end;
  }

}
