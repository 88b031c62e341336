/*
 * Keeps one in-memory session per type/subtype key in a process-wide singleton and turns it into
 * event parameters. Each entry point looks up the session by
 * CustomLogAnalyticsImpl.buildSessionKey. The from/to/scheme/param setters and onActive create a
 * missing session, while onInactive, the retention setters and getParams leave a missing session
 * alone. A Session counts nested activations: the first onActive stamps the start, the onInactive
 * that brings the count back to zero stamps the stop and duration, and toParams then exports the
 * fields as a map. The manager's methods lock the manager, and reset, onActive and onInactive also
 * lock the session.
 */
package jp.co.weltalin.android.customlog;

import android.os.SystemClock;

import java.util.HashMap;

class SessionManager {
    class Session {
        private String type;
        private String subtype;
        /**
         * Set when the last activation closes, as stopUptime minus startUptime.
         */
        private int sessionSeconds = 0;
        private int foregroundSeconds = 0;
        private long startTime = 0L;
        private long stopTime = 0L;
        private long startUptime = 0L;
        private long stopUptime = 0L;
        /**
         * Stop time of the previous session. reset copies stopTime here, so it survives the reset
         * and is sent as __lstop.
         */
        private long lastStopTime = 0L;
        /**
         * Comma-separated "start-stop" pairs of wall-clock seconds, one per closed foreground
         * span. A pair that would push the string past 300 characters is dropped.
         */
        private String intervals = "";
        private boolean foreground = false;
        private long foregroundStart = 0L;
        private long foregroundStartUptime = 0L;
        private String from;
        private String scheme;
        private String to;
        private String dailyRetention;
        private String weeklyRetention;
        private String monthlyRetention;
        private HashMap<String, String> params = new HashMap<String, String>();

        /**
         * activeCount is the number of open activations and returns to 0 at the end. activityCount
         * counts every onActive call in the session and is sent as __atvty.
         */
        private int activeCount = 0;
        private int activityCount = 0;

        Session(String type, String subtype) {
            setType(type);
            setSubtype(subtype);
        }

        /**
         * Clears everything for the next session except type, subtype and lastStopTime.
         */
        public synchronized void reset() {
            lastStopTime = stopTime;
            from = "";
            scheme = "";
            to = "";
            sessionSeconds = 0;
            foregroundSeconds = 0;
            intervals = "";
            foreground = false;
            foregroundStart = 0L;
            foregroundStartUptime = 0L;
            startTime = 0L;
            stopTime = 0L;
            startUptime = 0L;
            stopUptime = 0L;
            dailyRetention = "";
            weeklyRetention  = "";
            monthlyRetention = "";
            activeCount = 0;
            activityCount = 0;
            params.clear();
        }

        public void removeParam(String key) {
            this.params.remove(key);
        }

        public void addParam(String key, String value) {
            // Keys failing either key check are dropped without notice.
            if(CustomLogUtil.isValidParamKey(key) && CustomLogUtil.isValidPageParamKey(key)) {
                this.params.put(key, value);
            }
        }

        /**
         * Builds a new map on each call. __type, __sec and __atvty are always present; other
         * fields appear only when nonempty or positive. Custom params are added last, so they
         * replace a built key of the same name.
         */
        public HashMap<String, String> toParams() {
            HashMap<String, String> ret = new HashMap<String, String>();
            ret.put("__type", type);
            if (CustomLogUtil.isNotEmpty(subtype)) ret.put("__stype", subtype);
            ret.put("__sec", Integer.toString(sessionSeconds));
            if (foregroundSeconds > 0) ret.put("__insec", Integer.toString(foregroundSeconds));
            if (startTime > 0L) ret.put("__strtts", Long.toString(startTime));
            if (stopTime > 0L) ret.put("__stopts", Long.toString(stopTime));
            if (lastStopTime > 0L) ret.put("__lstop", Long.toString(lastStopTime));
            if (CustomLogUtil.isNotEmpty(intervals)) ret.put("__ints", intervals);
            if (CustomLogUtil.isNotEmpty(from)) ret.put("__from", from);
            if (CustomLogUtil.isNotEmpty(scheme)) ret.put("__scheme", scheme);
            if (CustomLogUtil.isNotEmpty(to)) ret.put("__to", to);
            if (CustomLogUtil.isNotEmpty(dailyRetention)) ret.put("__dret", dailyRetention);
            if (CustomLogUtil.isNotEmpty(weeklyRetention)) ret.put("__wret", weeklyRetention);
            if (CustomLogUtil.isNotEmpty(monthlyRetention)) ret.put("__mret", monthlyRetention);
            if (params.size() > 0) ret.putAll(params);

            ret.put("__atvty", Integer.toString(activityCount));

            return ret;
        }

        public void setDailyRetention(String dailyRetention) {
            this.dailyRetention = dailyRetention;
        }

        /**
         * アクティブ化。最初のアクティブ化の場合は開始時刻(秒)、それ以外は0を返す
         */
        public synchronized Long onActive() {
            // Wall-clock seconds go into the reported timestamps, while uptime seconds, which
            // wall-clock changes do not affect, measure durations.
            long sec = System.currentTimeMillis() / 1000;
            long ns = SystemClock.uptimeMillis() / 1000;
            long whence = 0L;

            // Only the first activation stamps the start; nested ones just raise the counts and
            // return 0.
            if (activeCount == 0) {
                whence = sec;
                startTime = sec;
                startUptime = ns;
            }
            ++activeCount;
            ++activityCount;

            // Each activation can flip the foreground state. With the flag set and the
            // access-token check false, it closes the span, adding its seconds and a "start-stop"
            // pair. With the flag clear and the check true, it opens a new span.
            boolean hasAccessToken = CustomLogUtil.hasAccessToken();
            if (foreground && ! hasAccessToken) {
                foregroundSeconds += (ns - foregroundStartUptime);
                StringBuilder builder = new StringBuilder();
                if (intervals.length() > 0) {
                    builder.append(intervals).append(',');
                }
                builder.append(foregroundStart).append('-').append(sec);
                if (builder.length() <= 300) {
                    intervals = builder.toString();
                }

                foreground = false;
                foregroundStartUptime = 0L;
            } else if (! foreground && hasAccessToken) {
                foreground = true;
                foregroundStart = sec;
                foregroundStartUptime = ns;
            }

            return whence;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        /**
         * 非アクティブ化。全て非アクティブになった場合は終了時刻(秒)、それ以外は0を返す
         */
        public synchronized Long onInactive() {
            Long whence = 0L;

            Long sec = (System.currentTimeMillis() / 1000);
            Long ns = (System.nanoTime() / 1000000000);

            // More closes than opens push the count below zero, which resets the session and
            // returns 0 without a stop time.
            activeCount --;
            if (activeCount < 0) {
                activeCount = 0;
                reset();
            } else if (activeCount == 0) {
                whence = sec;
                stopTime = sec;

                stopUptime = ns;
                sessionSeconds = (int) (stopUptime - startUptime);

                // A still-open foreground span is added to the totals here. The flag itself stays
                // set until reset.
                if (foreground) {
                    foregroundSeconds += (ns - foregroundStartUptime);
                    StringBuilder builder = new StringBuilder();
                    if (intervals.length() > 0) {
                        builder.append(intervals).append(',');
                    }
                    builder.append(foregroundStart).append('-').append(sec);
                    if (builder.length() <= 300) intervals = builder.toString();
                }
            }

            return whence;
        }

        public void setMonthlyRetention(String monthlyRetention) {
            this.monthlyRetention = monthlyRetention;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public void setSubtype(String p_subtype) {
            this.subtype = p_subtype;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setType(String p_type) {
            // An empty type is stored as "app", matching the session key.
            this.type = (CustomLogUtil.isNotEmpty(p_type)) ? p_type : "app";
        }

        public void setWeeklyRetention(String weeklyRetention) {
            this.weeklyRetention = weeklyRetention;
        }
    }

    private HashMap<String, Session> sessions = new HashMap<String, Session>();

    private static SessionManager instance = new SessionManager();

    /**
     * Constructor
     */
    private SessionManager() {
    }

    synchronized void resetSession(String type, String subtype) {
        Session session = this.getSession(type, subtype);
        if (session != null) {
            session.reset();
        }
    }

    static SessionManager getInstance() {
        return instance;
    }

    Session getSession(String type, String subtype) {
        String key = CustomLogAnalyticsImpl.buildSessionKey(type, subtype);
        // getSession is not synchronized itself; every caller in this class holds the manager
        // lock.
        return (this.sessions.size() > 0) ? this.sessions.get(key) : null;
    }

    synchronized void createSession(String p_type, String p_subtype) {
        String key = CustomLogAnalyticsImpl.buildSessionKey(p_type, p_subtype);
        // This replaces any existing session under the key, so callers check getSession first.
        this.sessions.put(key, new Session(p_type, p_subtype));
    }

    /**
     * Access start
     */
    synchronized Long onActive(String type, String subtype) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            this.createSession(type, subtype);
            session = this.getSession(type, subtype);
        }

        return session.onActive();
    }

    /**
     * Access stop
     */
    synchronized Long onInactive(String type, String subtype) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            CustomLogUtil.logError("type, subtype が一致するactiveなsessionが存在しませんでした。");
            return 0L;
        }

        return session.onInactive();
    }

    synchronized void addParam(String type, String subtype, String key, String value) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            this.createSession(type, subtype);
            session = this.getSession(type, subtype);
        }
        session.addParam(key, value);
    }

    synchronized void setFrom(String type, String subtype, String from) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            this.createSession(type, subtype);
            session = this.getSession(type, subtype);
        }
        session.setFrom(from);
    }

    synchronized void setTo(String type, String subtype, String to) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            this.createSession(type, subtype);
            session = this.getSession(type, subtype);
        }
        session.setTo(to);
    }

    synchronized void setScheme(String type, String subtype, String scheme) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            this.createSession(type, subtype);
            session = this.getSession(type, subtype);
        }
        session.setScheme(scheme);
    }

    /**
     * Unlike the other setters, the retention setters do nothing when no session exists.
     * startSession calls them right after onActive has created one.
     */
    synchronized void setDailyRetention(String type, String subtype, String retentionValue) {
        Session session = this.getSession(type, subtype);
        if (session != null) {
            session.setDailyRetention(retentionValue);
        }
    }

    synchronized void setWeeklyRetention(String type, String subtype, String retentionValue) {
        Session session = this.getSession(type, subtype);
        if (session != null) {
            session.setWeeklyRetention(retentionValue);
        }
    }

    synchronized void setMonthlyRetention(String type, String subtype, String retentionValue) {
        Session session = this.getSession(type, subtype);
        if (session != null) {
            session.setMonthlyRetention(retentionValue);
        }
    }

    /**
     * Removing from a missing session still creates an empty one.
     */
    synchronized void removeParam(String type, String subtype, String key) {
        Session session = this.getSession(type, subtype);
        if (session == null) {
            this.createSession(type, subtype);
            session = this.getSession(type, subtype);
        }
        session.removeParam(key);
    }

    /**
     * Returns null when no session exists for the key. Otherwise it returns a fresh map the caller
     * may change.
     */
    synchronized HashMap<String, String> getParams(String type, String subtype) {
        HashMap<String, String> params = null;

        Session session = this.getSession(type, subtype);
        if (session != null) {
            params = session.toParams();
        }

        return params;
    }
}
