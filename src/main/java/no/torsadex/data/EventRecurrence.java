package no.torsadex.data;

import java.util.Calendar;
import java.util.Date;

import no.torsadex.Debugger;

public class EventRecurrence {

	// Weekly recurrence rule
	public Weekly weekly;

	/**
	 * Get next time the event recurs at or after the given current time (now if null)
	 */
	public Date getNextRecurrence(Date fromDateTime, Date toDateTime) {
		// toDateTime is the current time and defaults to now. fromDateTime is the series start: it
		// gives the time of day and the week that the cycle is counted from. Returns null when
		// weekly is null or invalid.
		Date result = null;
		if (toDateTime == null)
			toDateTime = new Date();
		Weekly w = weekly;
		if (w != null) {
			if (w.daysOfWeek != null && w.daysOfWeek.length != 0 && w.recurrenceEvery > 0) {
				int recurrenceWeek = Weekly.weeksBetween(fromDateTime, toDateTime);
				// Only weeks that are a whole multiple of recurrenceEvery from the start week
				// recur. With every 2 weeks, that is weeks 0, 2, 4 and so on.
				if (recurrenceWeek % w.recurrenceEvery == 0) {
					result = w.nextOccurrence(fromDateTime, toDateTime);
				}
				if (result == null) {
					// Either the recurrence day has already passed, or we are in a different week
					recurrenceWeek = recurrenceWeek % w.recurrenceEvery;
					int weeksLeft = w.recurrenceEvery - recurrenceWeek;
					Calendar currentCal = Calendar.getInstance();
					currentCal.setTime(toDateTime);
					int currentDay = Weekly.toMondayBasedDay(currentCal.get(Calendar.DAY_OF_WEEK));
					// Jumps to the first listed day of the next recurrence week, so daysOfWeek
					// must be in ascending order. Example: every 2 weeks, recurrenceWeek 0, today
					// Thursday (3), first day Monday (0) gives 2*7 - 3 + 0 = 11 days, the Monday
					// two weeks on.
					int daysUntilRecurrence = weeksLeft * 7 - currentDay + w.daysOfWeek[0];
					Calendar resultCal = Calendar.getInstance();
					resultCal.setTime(fromDateTime);
					// Keeps fromDateTime's time of day but moves the date to today before the days
					// are added.
					resultCal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
		    		resultCal.add(Calendar.DAY_OF_WEEK, daysUntilRecurrence);
		    		result = resultCal.getTime();
				}
			} else {
				Debugger.e("recurrence", "Invalid input");
			}
		}
		return result;
	}

	public static class Weekly {

		// Days of the week on which the event recurs, Monday = 0 ... Sunday = 6
		public int[] daysOfWeek;

		// Number of weeks between recurrences
		public int recurrenceEvery;

		// Converts a Calendar day of week to a Monday based index (Monday = 0)
		static int toMondayBasedDay(int day) {
			// Calendar has SUNDAY = 1 and MONDAY = 2, so Monday maps to 0 and Sunday to 6.
			return ((day-2)+7)%7;
		}

		private static Date startOfWeek(Date dt) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			cal.add(Calendar.DAY_OF_WEEK, -toMondayBasedDay(cal.get(Calendar.DAY_OF_WEEK)));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}

		static int weeksBetween(Date ldt1, Date ldt2) {
			Date dt1 = startOfWeek(ldt1);
			Date dt2 = startOfWeek(ldt2);
			// Subtracting getTimezoneOffset counts in local minutes, so a daylight-saving change
			// inside the span still leaves a week at 10080 minutes.
			long dt1Min = dt1.getTime() / 1000 / 60 - dt1.getTimezoneOffset();
			long dt2Min = dt2.getTime() / 1000 / 60 - dt2.getTimezoneOffset();
			long minutes = dt2Min - dt1Min;
			// 10080 minutes in a week
			int weeks = (int) minutes / 10080;

			// Absolute value, so the order of the two dates does not matter.
			return Math.abs(weeks);
		}

		/**
		 * Get the next recurrence within the current week, at the time of day of dateFrom.
		 * Returns null if no recurrence day remains in this week.
		 */
		final Date nextOccurrence(Date dateFrom, Date currentTime) {
			Date result = null;
			Calendar dtFrom = Calendar.getInstance();
			dtFrom.setTime(dateFrom);
			Calendar curDt = Calendar.getInstance();
			curDt.setTime(currentTime);
			dtFrom.set(curDt.get(Calendar.YEAR), curDt.get(Calendar.MONTH), curDt.get(Calendar.DAY_OF_MONTH));

			int currentDay = toMondayBasedDay(curDt.get(Calendar.DAY_OF_WEEK));
			int nextRecurDay = -1;
			for (int recurDay : daysOfWeek) {
				// Today only counts if the time of day is still ahead. The first match is taken,
				// which relies on daysOfWeek being ascending.
				if (recurDay > currentDay || (recurDay == currentDay && dtFrom.after(curDt))) {
					nextRecurDay = recurDay;
					break;
				}
			}
			if (nextRecurDay >= 0) {
				dtFrom.add(Calendar.DAY_OF_WEEK, nextRecurDay - currentDay);
				result = dtFrom.getTime();
			}
			return result;
		}

	}

}
