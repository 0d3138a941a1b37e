package de.weltalor.umd.poll;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * An utility to compute poll intervals on basis of a skip intervals.
 * 
 */
public class PollScheduler {
  
  /**
   * Raw list of MinuteInterval. It stays null when no text was given, and then no minute lies in a
   * skip interval.
   */
  private List intervals;
  
  public PollScheduler(final Context context) {
    this(context != null ? context.getString(R.string.poll_skipp_interval) : null);
  }
  
  /**
   * Normally you call this constructor with a context.
   * @param plainText The plain text pot of intervals.
   */
  public PollScheduler(final String plainText) {
    if (plainText != null) {
      this.intervals = this.parseIntervals(plainText);
    }
  }

  /**
   * 0 to 1439 in the default time zone, e.g. 13:45 gives 825.
   */
  public static final int currentMinuteOfDay() {
    final Calendar now = Calendar.getInstance();
    return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE); 
  }

  private MinuteInterval findInterval(final int current) {
    MinuteInterval searched = null;
    if (this.intervals != null) {
      // When intervals overlap, the first match in list order wins.
      for (int index = 0; index < this.intervals.size() && searched == null; index++) {
        final MinuteInterval nextCandidate = (MinuteInterval) this.intervals.get(index); 
        if (nextCandidate != null && nextCandidate.contains(current)) {
          searched = nextCandidate;
        }
      }
    }
    return searched;
  }
  
  /**
   * Parses and interprets a given string with the following rules.
   * <ol>
   * <li>Separate interval defintions by ';'.</li>
   * <li>Within each interval use start minute and minutes count to define the interval, for example 1,600.</li>
   * </ol>
   * @param text The text to parse.
   * @return A list of intervals.
   */
  protected List parseIntervals(final String text) {
    final List result = new ArrayList();
    String part = null;
    // "60,30;600,120" gives [60, 90] and [600, 720]. A part without a comma, with a negative
    // number, or ending before its start or at 1440 or later throws and is logged and skipped. A
    // blank part is skipped silently, and tokens after the second are ignored.
    final StringTokenizer defs = new StringTokenizer(text, ";");
    while (defs.hasMoreTokens()) {
      try {
        part = defs.nextToken().trim();
        final StringTokenizer start_end = new StringTokenizer(part, ",");
        if (start_end.hasMoreTokens()) {
          final int start = Integer.parseInt(start_end.nextToken().trim());
          final int duration = Integer.parseInt(start_end.nextToken().trim());
          result.add(new MinuteInterval(start, start + duration));
        }
      } catch (Exception e) {
        Logger.error("PollTimeAnalyze", "Interval " + part + " will be skipped due to illegal format.");
      }
    }
    return result;
  }
  
  private static final Random random = new Random();
  
  /**
   * Targets a random minute on the following day, so the delay is 1 to 2879 minutes.
   */
  public long nextPollDelay() {
    final int current = currentMinuteOfDay();
    return this.millisBetween(current, random.nextInt(24 * 60));
  }
  
  public long delayUntilIntervalEnd(final int currentMinuteOfDay) {
    long delay = 0L;
    final MinuteInterval current = this.findInterval(currentMinuteOfDay);
    if (current != null) {
      // end >= current because the interval contains it, plus 0 to 14 minutes of jitter: [60, 120]
      // at minute 100 gives 20 to 34 minutes.
      final int minutesAfterNow = current.getEnd() - currentMinuteOfDay + random.nextInt(15); 
      delay = minutesAfterNow * 60 * 1000;
    }
    return delay;
  }
  
  public long millisBetween(final int start, final int end) {
    // Counts to end on the next day: start 600, end 300 gives 1140 minutes, 68,400,000 ms. The
    // largest value, 2879 minutes, still fits in int milliseconds.
    return ((24 * 60) - start + end) * 60 * 1000;
  }
  
}
