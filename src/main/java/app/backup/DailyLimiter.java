/*
 * Tells whether a trigger time falls on a different calendar day from the last no-Wi-Fi error time
 * held in GlobalConfig. Callers check isNewDay, and once they act they record the time with
 * setLastShown.
 */
package app.backup;

import java.util.Calendar;

import app.backup2.GlobalConfig;

public class DailyLimiter {
    private final GlobalConfig prefs;

    public DailyLimiter(GlobalConfig prefs) {
        this.prefs = prefs;
    }

    /**
     * Compares year and day-of-year in the default time zone, so only the local date counts, not
     * the time of day.
     */
    private boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        Calendar cb = Calendar.getInstance();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        return ((ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)) &&
                (ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)));
    }

    public boolean isNewDay(long triggerTime) {
        return !isSameDay(triggerTime, prefs.getNoWifiErrorLastTime());
    }

    public void setLastShown(long triggerTime) {
        prefs.setNoWifiErrorLastTime(triggerTime);
    }
}
