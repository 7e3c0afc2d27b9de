/*
 * Parses a crontab line into one bit set per field and walks a Calendar forward to the next minute
 * that matches. Whenever a coarser field fails, the walk skips a whole month, day or hour. The bit
 * sets are transient, so after loading or deserialization they are rebuilt from the stored line on
 * first use.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A crontab line of five fields (minute, hour, day of month, month, day of week), each "*", a
 * number, a range "a-b", a list "a,b" or any of these with a step "/n". Day of week 0 and 7 are
 * Sunday. As in cron, when both day fields are restricted a day matching either one matches.
 * Only the line is stored; the fields are parsed from it.
 */
@Embeddable
public class CrontabEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Looking further than this for a next time means the line names no real date (31 Feb). */
	private static final int MAX_YEARS_AHEAD = 5;

	@Column(name = "crontab")
	private String crontabString;

	private transient BitSet minutes;
	private transient BitSet hours;
	private transient BitSet daysOfMonth;
	private transient BitSet months;
	private transient BitSet daysOfWeek;
	private transient boolean anyDayOfMonth;
	private transient boolean anyDayOfWeek;

	protected CrontabEntry() {
	}

	public CrontabEntry(String crontabString) throws ParseException {
		this.crontabString = crontabString;
		parse();
	}

	private void parse() throws ParseException {
		if (crontabString == null) {
			throw new ParseException("Empty crontab entry", 0);
		}
		String[] fields = crontabString.trim().split("\\s+");
		if (fields.length != 5) {
			throw new ParseException("A crontab entry has five fields: " + crontabString, 0);
		}
		minutes = parseField(fields[0], 0, 59);
		hours = parseField(fields[1], 0, 23);
		daysOfMonth = parseField(fields[2], 1, 31);
		months = parseField(fields[3], 1, 12);
		daysOfWeek = parseField(fields[4], 0, 7);
		// Sunday written as 7 is stored as bit 0, the only bit that dayMatches reads for Sunday.
		if (daysOfWeek.get(7)) {
			daysOfWeek.set(0);
		}
		anyDayOfMonth = fields[2].startsWith("*");
		anyDayOfWeek = fields[4].startsWith("*");
	}

	private BitSet parseField(String field, int min, int max) throws ParseException {
		BitSet bits = new BitSet(max + 1);
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				step = parseNumber(part.substring(slash + 1), 1, Integer.MAX_VALUE);
				part = part.substring(0, slash);
			}
			int from;
			int to;
			if (part.equals("*")) {
				from = min;
				to = max;
			} else {
				int dash = part.indexOf('-');
				if (dash >= 0) {
					from = parseNumber(part.substring(0, dash), min, max);
					to = parseNumber(part.substring(dash + 1), min, max);
					if (to < from) {
						throw new ParseException("Bad range in crontab entry: " + crontabString, 0);
					}
				} else {
					from = parseNumber(part, min, max);
					// A single number with a step runs to the field's maximum, so "5/15" in the
					// minute field sets 5, 20, 35 and 50.
					to = slash >= 0 ? max : from;
				}
			}
			for (int i = from; i <= to; i += step) {
				bits.set(i);
			}
		}
		return bits;
	}

	private int parseNumber(String text, int min, int max) throws ParseException {
		int value;
		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new ParseException("Bad number '" + text + "' in crontab entry: " + crontabString, 0);
		}
		if (value < min || value > max) {
			throw new ParseException("Number " + value + " out of range in crontab entry: " + crontabString, 0);
		}
		return value;
	}

	private boolean dayMatches(Calendar cal) {
		boolean dom = daysOfMonth.get(cal.get(Calendar.DAY_OF_MONTH));
		// Calendar numbers Sunday as 1, so subtracting one maps Sunday to bit 0 and Saturday to
		// bit 6.
		boolean dow = daysOfWeek.get(cal.get(Calendar.DAY_OF_WEEK) - 1);
		// With "0 0 * * 1" the day-of-month bits are all set, so AND leaves Mondays only. With "0
		// 0 1 * 1" both fields are restricted, so either suffices: the 1st and every Monday.
		if (anyDayOfMonth || anyDayOfWeek) {
			return dom && dow;
		}
		return dom || dow;
	}

	/**
	 * The first time after the given one (to the minute) that the entry names, or null when it
	 * names none.
	 */
	public Date getNextExecutionTime(Date after) {
		// Null bit sets mean the entry has not been parsed since loading; a line that fails to
		// parse gives null, as if it named no time.
		if (minutes == null) {
			try {
				parse();
			} catch (ParseException e) {
				return null;
			}
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(after);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Seconds are dropped and one minute is added, so the result is strictly later: after
		// 10:15:42 the search starts at 10:16:00.
		cal.add(Calendar.MINUTE, 1);
		int lastYear = cal.get(Calendar.YEAR) + MAX_YEARS_AHEAD;
		while (cal.get(Calendar.YEAR) <= lastYear) {
			if (!months.get(cal.get(Calendar.MONTH) + 1)) {
				// Moving to day 1 before adding the month keeps the add from clamping, as 31
				// January plus one month would land on 28 February and skip the days before it.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.MONTH, 1);
			} else if (!dayMatches(cal)) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} else if (!hours.get(cal.get(Calendar.HOUR_OF_DAY))) {
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.HOUR_OF_DAY, 1);
			} else if (!minutes.get(cal.get(Calendar.MINUTE))) {
				cal.add(Calendar.MINUTE, 1);
			} else {
				return cal.getTime();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return crontabString;
	}
}
