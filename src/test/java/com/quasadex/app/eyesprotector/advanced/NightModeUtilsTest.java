/*
 * Checks that NightModeUtils.getScheduleCalendar turns an HHmm string into the next time it
 * occurs: later today, or tomorrow if that time has already passed.
 */
package com.quasadex.app.eyesprotector.advanced;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

public class NightModeUtilsTest {
    private static final long HOUR = 60 * 60 * 1000L;

    /** Minutes from the HHmm of now + offset to the time that getScheduleCalendar gives for it. */
    private static long minutesAhead(long offset) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(time.getTimeInMillis() + offset);
        // Seconds and milliseconds are zeroed so that the gap comes out in whole minutes.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        Calendar scheduled = NightModeUtils.getScheduleCalendar(String.format("%tH%<tM", time));
        // Counted on the wall clock, so a day across a daylight saving change is still 24 hours.
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.MINUTES.between(LocalDateTime.ofInstant(time.toInstant(), zone),
                LocalDateTime.ofInstant(scheduled.toInstant(), zone));
    }

    @Test
    public void aTimeLaterTodayStaysTodayAndOneAlreadyPastMovesToTomorrow() {
        // This still holds near midnight. At 23:30, now plus an hour is "0030", which has already
        // passed today, so it is scheduled for tomorrow, giving 0 minutes. At 00:30, now minus an
        // hour is yesterday at 23:30; "2330" is still ahead today, which is 1440 minutes later.
        assertEquals(0, minutesAhead(HOUR));
        assertEquals(24 * 60, minutesAhead(-HOUR));
    }
}
