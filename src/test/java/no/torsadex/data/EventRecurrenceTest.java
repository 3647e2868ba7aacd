/*
 * Checks EventRecurrence.getNextRecurrence for weekly rules: given the first start and a moment,
 * the result is the next start not before that moment, on a listed weekday, at the first start's
 * time of day.
 */
package no.torsadex.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class EventRecurrenceTest {

	/**
	 * clear() zeroes the seconds, milliseconds and all other fields, so two calls with the same
	 * arguments give equal Dates in the default time zone.
	 */
	private static Date at(int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2026, Calendar.DECEMBER, day, hour, 0);
		return calendar.getTime();
	}

	private static EventRecurrence weekly(int every, int... days) {
		EventRecurrence recurrence = new EventRecurrence();
		recurrence.weekly = new EventRecurrence.Weekly();
		recurrence.weekly.daysOfWeek = days;
		recurrence.weekly.recurrenceEvery = every;
		return recurrence;
	}

	@Test
	public void weeklyEventsRecurOnTheirDaysAtTheirTime() {
		// 14 December 2026 is a Monday.
		Date begin = at(14, 10);
		// Days count from Monday as 0. After Tuesday noon, days 0 and 2 give Wednesday at 10. An
		// hour past the first start, a Monday rule moves a week on. Every 2 skips the next Monday.
		// Friday at 9 gives that same Friday at 10.
		assertEquals(at(16, 10), weekly(1, 0, 2).getNextRecurrence(begin, at(15, 12)));
		assertEquals(at(21, 10), weekly(1, 0).getNextRecurrence(begin, at(14, 11)));
		assertEquals(at(28, 10), weekly(2, 0).getNextRecurrence(begin, at(15, 9)));
		assertEquals(at(18, 10), weekly(1, 4).getNextRecurrence(begin, at(18, 9)));
	}
}
