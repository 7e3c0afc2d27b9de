/*
 * Checks CrontabEntry on five-field schedule lines: getNextExecutionTime gives the first matching
 * minute after a given time, or null when the fields can never match, and a malformed line makes
 * the constructor throw ParseException.
 */
package com.dalralin.backup.server.om.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class CrontabEntryTest {
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static String next(String line, String after) throws Exception {
		// Both times go through the same minute-precision format in the default time zone.
		return format.format(new CrontabEntry(line).getNextExecutionTime(format.parse(after)));
	}

	@Test
	public void nextExecutionTimeFollowsTheFields() throws Exception {
		// The start time matches but is excluded, so the next day follows; likewise 9-17/2 means
		// hours 9, 11, 13, 15 and 17, so after 09:30 comes 11:00.
		assertEquals("2026-03-02 02:30", next("30 2 * * *", "2026-03-01 02:30"));
		assertEquals("2026-03-01 11:00", next("0,30 9-17/2 * * *", "2026-03-01 09:30"));
		// 2026-03-01 is a Sunday: with both day fields restricted, either one matches
		assertEquals("2026-03-08 00:00", next("0 0 15 * 0", "2026-03-01 00:00"));
		assertEquals("2026-03-08 00:00", next("0 0 * * 7", "2026-03-01 00:00"));
		assertEquals("2028-02-29 12:00", next("0 12 29 2 *", "2026-03-01 00:00"));
		assertNull(new CrontabEntry("0 0 31 2 *").getNextExecutionTime(format.parse("2026-03-01 00:00")));
	}

	@Test
	public void anInvalidLineIsRefused() {
		for (String line : new String[] { "61 * * * *", "* * * *", "x * * * *", "5-1 * * * *" }) {
			try {
				new CrontabEntry(line);
				fail(line);
			} catch (ParseException expected) {
			}
		}
	}
}
