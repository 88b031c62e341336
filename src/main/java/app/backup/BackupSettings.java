/*
 * Serializable settings tree: a top-level account, a list of backup targets that each hold an
 * account, an hour window and a chance percent, and run statistics. Two static checks decide
 * whether a target may run now. isInTimeWindow builds today's window from the hours and shifts it
 * by a day when it crosses midnight. shouldRunByChance compares the target's percent with a random
 * threshold kept in GlobalConfig, so all targets share one draw until it is renewed.
 */
package app.backup;

import app.backup2.GlobalConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class BackupSettings implements Serializable {
    public static class RunTimes implements Serializable {
        /**
         * Both timestamps start at -1 until a value is recorded.
         */
        public long lastCheckTime;
        @Deprecated
        public long lastRunTime;
        // the "capacity" block of the server-load info (ServerLoadHelper)
        public long autoCapacity;
        public long manualCapacity;

        public RunTimes() {
            lastCheckTime = -1;
            lastRunTime = -1;
        }
    }

    public static class Account implements Serializable {
        public String accessToken;
        public String displayName;
        public String email;
        public boolean enabled;
        public String folderId;
        public String refreshToken;
        public int type;
    }

    public static class BackupTarget implements Serializable {
        public Account account;
        public Chance chance;
        public String folderName;
        public TimeWindow window;

        public BackupTarget() {
            account = new Account();
            window = new TimeWindow();
            chance = new Chance();
        }
    }

    /**
     * The target runs only when percent is below a threshold from 0 to 99, so 0 runs unless the
     * draw is 0, and 99 or more never runs.
     */
    public static class Chance implements Serializable {
        public int percent;

        public Chance() {
            percent = 0;
        }
    }

    /**
     * Hours of the day from 0 to 23; Integer.MIN_VALUE in either field turns the window off.
     */
    public static class TimeWindow implements Serializable {
        public int endHour;
        public int startHour;
    }

    public String accountId;
    public Account account;
    public List<BackupTarget> items;
    public RunTimes stats;

    public BackupSettings() {
        account = new Account();
        items = new ArrayList();
        stats = new RunTimes();
    }

    /**
     * Today at hour:59:59.999, set through Calendar fields 11 to 14: hour of day, minute, second
     * and millisecond.
     */
    private static final Calendar endOfHour(int hour) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(System.currentTimeMillis());
        result.set(11, hour);
        result.set(12, 59);
        result.set(13, 59);
        result.set(14, 999);
        return result;
    }

    private static final Calendar startOfHour(int hour) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(System.currentTimeMillis());
        result.set(11, hour);
        result.set(12, 0);
        result.set(13, 0);
        result.set(14, 0);
        return result;
    }

    /**
     * Window 22 to 6 at 23:00: now is past today's 06:59:59.999, so the end moves to tomorrow and
     * 23:00 lies inside. Equal hours give a single one-hour window.
     */
    public static final boolean isInTimeWindow(BackupTarget item) {
        if (item.window.startHour == Integer.MIN_VALUE || item.window.endHour == Integer.MIN_VALUE) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        Calendar startTime = startOfHour(item.window.startHour);
        startTime.set(11, item.window.startHour);
        Calendar endTime = endOfHour(item.window.endHour);
        // a window that starts later than it ends runs past midnight
        if (item.window.startHour > item.window.endHour) {
            if (currentTime < endTime.getTimeInMillis()) {
                // after midnight the window began yesterday at 22:00
                startTime.add(5, -1);
            } else {
                endTime.add(5, 1);
            }
        }
        long windowStart = startTime.getTimeInMillis();
        long windowEnd = endTime.getTimeInMillis();
        return windowStart <= currentTime && currentTime < windowEnd;
    }

    public static final boolean shouldRunByChance(BackupTarget item) {
        long currentTime = System.currentTimeMillis();
        GlobalConfig cfg = GlobalConfig.peekInstance();
        int threshold;
        // the random threshold is renewed at most every six hours
        if (currentTime - cfg.getThresholdRandomTime() > 21600000) {
            // nextInt(100) draws from 0 to 99; the draw and its time are saved so later calls
            // reuse them.
            threshold = new Random().nextInt(100);
            cfg.setThresholdRandom(threshold);
            cfg.setThresholdRandomTime(currentTime);
        } else {
            threshold = cfg.getThresholdRandom();
        }
        return item.chance.percent < threshold;
    }
}
