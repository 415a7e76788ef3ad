package com.quasadex.app.eyesprotector.advanced;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class NightModeUtilsTest {
    private static final long HOUR = 60 * 60 * 1000L;

    /** Minutes from the HHmm of now + offset to the time that getScheduleCalendar gives for it. */
    private static long minutesAhead(long offset) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(time.getTimeInMillis() + offset);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        Calendar scheduled = NightModeUtils.getScheduleCalendar(String.format("%tH%<tM", time));
        return (scheduled.getTimeInMillis() - time.getTimeInMillis()) / 60000;
    }

    @Test
    public void aTimeLaterTodayStaysTodayAndOneAlreadyPastMovesToTomorrow() {
        assertEquals(0, minutesAhead(HOUR));
        assertEquals(24 * 60, minutesAhead(-HOUR));
    }
}
