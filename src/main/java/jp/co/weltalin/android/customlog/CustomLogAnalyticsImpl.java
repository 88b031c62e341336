/*
 * Records sessions and usage counts for each type/subtype and sends them as analytics events
 * through CustomLogger, tracking how often a user comes back by day, week and month. startSession
 * and endSession queue work on one shared single-thread executor, which asks the shared
 * SessionManager to open or close the session. When the last open activation closes,
 * sendDwellEvent turns the session's fields into a "yssensanalytics_dwell" event and resets the
 * session. sendUserCount builds a "yssensanalytics_usercount" event directly. Retention is kept in
 * SharedPreferences as "baseDate:pattern" strings, rolled forward by computeRetention and its two
 * builders, and the event carries only the pattern part.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Analytics実装クラス
 */
class CustomLogAnalyticsImpl {
    /**
     * CustomLoggerインスタンス
     */
    private CustomLogger logger;

    private String userId;

    /**
     * Context
     */
    private Context context;

    /**
     * SessionManagerインスタンス
     */
    private static SessionManager sessionManager = SessionManager.getInstance();

    /**
     * 別スレッド実行用の共有Executor
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * SharedPeference名
     */
    private final String preferenceName = "yssens_preferences";

    /**
     * SharedPeferenceインスタンス
     */
    private SharedPreferences preferences;

    /**
     * First-launch time in seconds, cached per instance, where 0 means not loaded yet. The dwell
     * and count paths fetch it from CustomLogUtil.getStoredInstallTime until a nonzero value comes
     * back.
     */
    private long installTime = 0;

    /**
     * Static, so all instances share it: while it is true, the next app-level dwell event gets the
     * __ifl flag, and sendDwellEvent then clears it for the rest of the process.
     */
    private static boolean enabled = true;

    /**
     * デフォルトコンストラクタ
     */
    CustomLogAnalyticsImpl() {
        // Without a started logger the constructor stops here and leaves logger, context and
        // preferences null. Preference reads then return "" and writes are dropped after an
        // exception is logged.
        if(!CustomLogger.getInstance().isStarted()) {
            Log.e("CustomLogger", "CustomLoggerがstart()されていないため、Analytics関連のログは送信できません。");
            return;
        }

        this.logger = CustomLogger.getInstance();
        this.userId = CustomLogPrivate.getInstance().getHierarchyId();

        this.context = CustomLogPrivate.getInstance().context;

        if (this.context != null) {
            // Retention strings and the makedb flag are read from this private preferences file.
            // With no context the field stays null.
            this.preferences = this.context.getSharedPreferences(this.preferenceName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Sessionカウント開始
     *
     * 別スレッド実行
     */
    void startSession(final String type, final String subtype) {
        // All calls share one single-thread executor, so tasks run one at a time in call order.
        executor.execute (
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // onActive returns the start time in seconds only for the first activation
                        // of this type/subtype. Nested activations return 0 and skip the retention
                        // setup.
                        long whence = CustomLogAnalyticsImpl.sessionManager.onActive(type, subtype);
                        if (whence != 0L) {
                            CustomLogUtil.logDebug("新規セッションが開始されました。滞在時間の計測を開始します。（type = " + type + ", subtype = " + subtype + "）");

                            long ms = whence * 1000;

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            String newDate = sdf.format(new Date(ms));

                            // Each interval reads its stored "baseDate:pattern" string, rolls it
                            // to the current date key and places it on the session, so
                            // sendDwellEvent can roll it again at stop time. Nothing is saved to
                            // preferences here.
                            String prevRetentionValue = getFromPreferences(buildPreferenceKey(type, subtype, 'd'));
                            String retentionValue = computeRetention(newDate, prevRetentionValue, 'd');
                            sessionManager.setDailyRetention(type, subtype, retentionValue);

                            prevRetentionValue = getFromPreferences(buildPreferenceKey(type, subtype, 'w'));
                            // The weekly key is the Monday of the current week in yyyyMMdd, so
                            // every day of one week maps to the same base date.
                            String newWeeklyDate = getWeekStartDate(ms);
                            retentionValue = computeRetention(newWeeklyDate, prevRetentionValue, 'w');
                            sessionManager.setWeeklyRetention(type, subtype, retentionValue);

                            newDate = new SimpleDateFormat("yyyyMM", Locale.getDefault()).format(new Date(ms));
                            prevRetentionValue = getFromPreferences(buildPreferenceKey(type, subtype, 'm'));
                            retentionValue = computeRetention(newDate, prevRetentionValue, 'm');
                            sessionManager.setMonthlyRetention(type, subtype, retentionValue);
                        }
                    } catch(Exception e) {
                        CustomLogUtil.logException("CustomLogAnalytics.sessionActive", e);
                    }
                }
            }
        );
    }

    /**
     * Sessionカウント終了
     *
     * 別スレッド実行
     *
     */
    void endSession(final String type, final String subtype) {
        executor.execute (
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // onInactive returns the stop time in seconds only when the last
                        // activation closes. Earlier calls return 0 and send nothing.
                        Long whence = CustomLogAnalyticsImpl.sessionManager.onInactive(type, subtype);
                        if (whence != 0) {
                            CustomLogUtil.logDebug("セッションが終了しました。滞在時間の計測を終了してログを送信します。（type = " + type + ", subtype = " + subtype + "）");

                            try {
                                // An interrupt during this 100 ms pause is ignored, and the event
                                // is still sent.
                                Thread.sleep(100);
                            } catch (Exception e) {
                                // 何もしない
                            }

                            sendDwellEvent(type, subtype, whence);
                        }
                    } catch (Exception e) {
                        CustomLogUtil.logException("CustomLogAnalytics.sessionActive", e);
                    }
                }
            }
        );
    }

    /**
     * Sessionのfromに値を設定する。
     */
    void setFrom(String type, String subtype, String from) {
        if (CustomLogUtil.isValidVariable(from)) {
            sessionManager.setFrom(type, subtype, from);
        }
    }

    /**
     * Sessionのschemeに値を設定する。
     */
    void setScheme(String type, String subtype, String u) {
        if (CustomLogUtil.isValidVariable(u)) {
            sessionManager.setScheme(type, subtype, u);
        }
    }

    /**
     * Sessionのtoに値を設定する。
     */
    void setTo(String type, String subtype, String to) {
        if (CustomLogUtil.isValidVariable(to)) {
            sessionManager.setTo(type, subtype, to);
        }
    }

    /**
     * Widgetのカウントをログ送信する
     *
     * @param id WidgetID
     * @param count カウント値
     */
    void sendWidgetCount(String id, int count) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("__cntid", Integer.toString(count));

        sendUserCount("widget", id, params);
    }

    /**
     * typeを指定してユーザーカウントログを送信する。
     *
     * @param type
     * @param param サブタイプ
     */
    void sendTypedCount(String type, String param) {
        if(!CustomLogUtil.isNotEmpty(type)) {
            CustomLogUtil.logDebug("type の値は入力必須です。空文字列、nullは利用できません。");
            return;
        }

        sendUserCount(type, param, null);
    }

    /**
     * イベントログ送信
     *
     * @param stopTime セッション終了時刻(秒)
     */
    void sendDwellEvent(String type, String subtype, Long stopTime) {
        // getParams builds a new map from the session, so the puts below leave the session's own
        // fields untouched.
        HashMap<String, String> params = sessionManager.getParams(type, subtype);

        String newDate;
        String retentionValue = "";
        // __dret here is the full "date:pattern" string set by startSession, rolled forward to the
        // stop date, so a session that crossed midnight gains the days in between. If startSession
        // set nothing, this interval is left out.
        String prevRetentionValue = params.get("__dret");
        if (CustomLogUtil.isNotEmpty(prevRetentionValue)) {
            newDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(stopTime * 1000));
            retentionValue = computeRetention(newDate, prevRetentionValue, 'd');
        }

        String newWeeklyDate = "";
        String weekRetentionValue = "";
        String prevWeekRetentionValue = params.get("__wret");
        if (CustomLogUtil.isNotEmpty(prevWeekRetentionValue)) {
            newWeeklyDate = getWeekStartDate(stopTime * 1000);
            weekRetentionValue = computeRetention(newWeeklyDate, prevWeekRetentionValue, 'w');
        }

        String newMonthlyDate = "";
        String monthRetentionValue = "";
        String prevMonthRetentionValue = params.get("__mret");
        if (CustomLogUtil.isNotEmpty(prevMonthRetentionValue)) {
            newMonthlyDate = new SimpleDateFormat("yyyyMM", Locale.getDefault()).format(new Date(stopTime * 1000));
            monthRetentionValue = computeRetention(newMonthlyDate, prevMonthRetentionValue, 'm');
        }

        // The event carries only the pattern after the colon. Preferences keep the whole string as
        // the base for the next roll.
        if (CustomLogUtil.isNotEmpty(retentionValue)) {
            params.put("__dret", getRetentionValue(retentionValue));
            saveToPreferences(buildPreferenceKey(type, subtype, 'd'), retentionValue);
        }

        if (CustomLogUtil.isNotEmpty(weekRetentionValue)) {
            params.put("__wret", getRetentionValue(weekRetentionValue));
            saveToPreferences(buildPreferenceKey(type, subtype, 'w'), weekRetentionValue);
        }

        if (CustomLogUtil.isNotEmpty(monthRetentionValue)) {
            params.put("__mret", getRetentionValue(monthRetentionValue));
            saveToPreferences(buildPreferenceKey(type, subtype, 'm'), monthRetentionValue);
        }

        // The install time is loaded lazily and cached in installTime. A stored value of 0 leaves
        // __fdt out and is retried on the next send.
        if (this.getFirstTime() == 0) {
            this.setFirstTime(CustomLogUtil.getStoredInstallTime(this.context));
        }

        Long fdt = this.getFirstTime();
        if (fdt != 0) {
            // The stored time is in seconds, hence the *1000. The format uses the fixed Locale.US,
            // unlike the retention dates, which use the device default.
            params.put("__fdt", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(fdt * 1000)));
        }

        CustomLogPageData logData = new CustomLogPageData();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            logData._put(entry.getKey(), entry.getValue());
        }

        // getFromPreferences returns "" on any failure, so equals is always called on a non-null
        // string.
        String prevMakedb = getFromPreferences("makedb");
        if (prevMakedb.equals("1")) {
            logData._put("__mkdb", "1");
        }

        // Only the first app-level dwell event in the process, with an empty or "push" subtype,
        // carries __ifl, because the static flag is cleared right after.
        if (type.equals("app") && (subtype.isEmpty() || subtype.equals("push"))) {
            if (isEnabled()) {
                logData._put("__ifl", CustomLogPrivate.getInstance().isReady() ? "1" : "0");
                setEnabled(false);
            }
        }

        this.logger.logEvent("yssensanalytics_dwell", logData);
        this.logger.flush();
        // Resetting after the send keeps this stop time as lastStopTime, which the next session
        // reports as __lstop.
        sessionManager.resetSession(type, subtype);
    }

    /**
     * ユーザーカウントログを送信する。
     *
     * 別スレッド実行
     *
     * @param param 任意パラメータMap
     */
    void sendUserCount(final String type, final String subtype, final HashMap<String, String> param) {
        executor.execute(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        CustomLogPageData logData = new CustomLogPageData();
                        logData._put("__type", type);

                        if (CustomLogUtil.isNotEmpty(subtype)) {
                            logData._put("__stype", subtype);
                        }

                        // Despite its name this is the current time in milliseconds, so unlike
                        // startSession the dates below are formatted without multiplying by 1000.
                        Long stopTime = System.currentTimeMillis();

                        String newDate;
                        String prevRetentionValue;
                        String retentionValue;

                        newDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(stopTime));
                        prevRetentionValue = getFromPreferences(buildPreferenceKey(type, subtype, 'd'));
                        // A usercount rolls and saves all three retention strings at once. Repeat
                        // counts on the same day, week or month leave them as they were, because a
                        // zero gap keeps the old pattern under the same date.
                        retentionValue = computeRetention(newDate, prevRetentionValue, 'd');

                        prevRetentionValue = getFromPreferences(buildPreferenceKey(type, subtype, 'w'));
                        String newWeeklyDate = getWeekStartDate(stopTime);
                        String weekRetentionValue = computeRetention(newWeeklyDate, prevRetentionValue, 'w');

                        String monthRetentionValue = "";
                        newDate = new SimpleDateFormat("yyyyMM", Locale.getDefault()).format(new Date(stopTime));
                        String prevMonthRetentionValue = getFromPreferences(buildPreferenceKey(type, subtype, 'm'));
                        monthRetentionValue = computeRetention(newDate, prevMonthRetentionValue, 'm');

                        if (CustomLogUtil.isNotEmpty(retentionValue)) {
                            logData._put("__dret", getRetentionValue(retentionValue));
                            saveToPreferences(buildPreferenceKey(type, subtype, 'd'), retentionValue);
                        }
                        if (CustomLogUtil.isNotEmpty(weekRetentionValue)) {
                            logData._put("__wret", getRetentionValue(weekRetentionValue));
                            saveToPreferences(buildPreferenceKey(type, subtype, 'w'), weekRetentionValue);
                        }
                        if (CustomLogUtil.isNotEmpty(monthRetentionValue)) {
                            logData._put("__mret", getRetentionValue(monthRetentionValue));
                            saveToPreferences(buildPreferenceKey(type, subtype, 'm'), monthRetentionValue);
                        }

                        if (getFirstTime() == 0) {
                            setFirstTime(CustomLogUtil.getStoredInstallTime(context));
                        }

                        Long firstTime = getFirstTime();
                        if (firstTime != 0) {
                            logData._put("__fdt", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(firstTime * 1000)));
                        }

                        // Caller parameters are put after the built ones, so on a key clash the
                        // caller's value is the one put last.
                        if (param != null) {
                            for (Map.Entry<String, String> prm: param.entrySet()) {
                                logData._put(
                                    prm.getKey(),
                                    prm.getValue()
                                );
                            }
                        }

                        String prevMakedb = getFromPreferences("makedb");
                        if (prevMakedb.equals("1")) {
                            logData._put("__mkdb", "1");
                        }

                        CustomLogAnalyticsImpl.this.logger.logEvent(
                            "yssensanalytics_usercount",
                            logData
                        );
                        CustomLogAnalyticsImpl.this.logger.flush();
                    } catch (Exception e) {
                      CustomLogUtil.logException("CustomLogAnalytics.sendCountUserEventLog", e);
                    }
                }
            }
        );
    }

    /**
     * 複数のWidgetカウントをログ送信する
     *
     * @param id WidgetID
     * @param counts カウント値の配列
     */
    void sendWidgetCounts(String id, int[] counts) {
        // Each count becomes its own queued task and its own usercount event, sent in array order.
        for (int cnt: counts) {
            sendWidgetCount(id, cnt);
        }
    }

    /**
     * 保存済みの継続率文字列データから継続率パターン部分を取得する
     *
     * @param value 継続率文字列データ
     *
     * @return 継続率文字列
     */
    String getRetentionValue(String value) {
        String retentionValue = "";

        // The -1 limit keeps a trailing empty field, so "D:" yields an empty pattern. A string
        // without a colon, such as a bare base date, also yields "".
        String[] values = value.split(":", -1);
        if (values.length == 2) retentionValue = values[1];

        return retentionValue;
    }

    /**
     * 継続率を算出
     *
     * @param newstr 現在日付(日次・週次はyyyyMMdd、月次はyyyyMM)
     * @param oldstr 保存済み継続率文字列データ
     * @param interval d:日次 w:週次 m:月次
     *
     * @return 継続率データ文字列
     */
    String computeRetention(String newstr, String oldstr, char interval) {
        String initstr = "";
        String baseTime = "";
        String retstr = "";
        String[] tmp;

        // An empty stored value leaves both base and pattern empty, which the builders treat as a
        // first visit. A value with more than one colon is handled the same way.
        if (CustomLogUtil.isNotEmpty(oldstr)) {
            tmp = oldstr.split(":", -1);
            if (tmp.length == 2) {
                baseTime = tmp[0];
                initstr = tmp[1];
            } else if (tmp.length == 1) {
                baseTime = tmp[0];
            }
        }

        // Any interval other than d, w or m gives "", which callers treat as nothing to send or
        // save.
        if (interval == 'd' || interval == 'w') {
            retstr = buildDailyOrWeeklyRetention(newstr, baseTime, initstr, interval);
        } else if (interval == 'm') {
            retstr = buildMonthlyRetention(newstr, baseTime, initstr);
        }

        return retstr;
    }

    /**
     * Retentionデータ保存
     *
     * @param key
     * @param value
     **/
    void saveToPreferences(String key, String value) {
      try {
        if(this.preferences == null) {
          throw(new Exception("preference instance is null."));
        }
        this.preferences.edit().putString(key, value).apply();
      } catch(Exception e) {
        CustomLogUtil.logException("CustomLogAnalyticsImple.updatePreferences", e);
      }
    }

    /**
     * Retentionデータ読み込み
     *
     * @param key
     * @return SharedPrefereceの値
     **/
    String getFromPreferences(String key) {
        String value = "";
        try {
            if (this.preferences == null) {
                throw(new Exception("preference instance is null."));
            }
            value = this.preferences.getString(key, "");
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalyticsImple.getDataFromPreferences", e);
        }

        return value;
    }

    /**
     * 月次継続率の算出
     *
     * @param newDate 更新日(YYYYMM形式)
     * @param baseTime 初期月(YYYYMM形式)
     * @param retention 継続率パターン(0か1の表す文字列)
     * @return 継続率データ文字列
     */
    String buildMonthlyRetention(String newDate, String baseTime, String retention) {
        String newBaseData = "";
        if (!CustomLogUtil.isValidDateFormat(newDate, "yyyyMM") ||
            !CustomLogUtil.isValidDateFormat(baseTime, "yyyyMM") ||
            !CustomLogUtil.isBinaryString(retention)) {
            return "";
        }

        // Besides the format check, the month key must be exactly six characters for the
        // substrings below.
        if (newDate.length() != 6) {
            return "";
        }

        if (!CustomLogUtil.isNotEmpty(baseTime) || baseTime.length() != 6) {
            newBaseData = newDate;
        } else {
            int baseYear = Integer.valueOf(baseTime.substring(0, 4));
            int baseMonth = Integer.valueOf(baseTime.substring(4, 6));
            int newYear = Integer.valueOf(newDate.substring(0, 4));
            int newMonth = Integer.valueOf(newDate.substring(4, 6));
            // diffMonth counts calendar months between base and new. For example, base month 11 of
            // one year and new month 2 of the next give 12 + (2 - 11) = 3.
            int diffMonth = (newYear - baseYear) * 12 + (newMonth - baseMonth);

            StringBuilder baseDataBuilder = new StringBuilder(14);
            baseDataBuilder.append(newDate);
            baseDataBuilder.append(":");

            // diffMonth - 1 zeros and a final 1 are put before the old pattern, so each position
            // counts months back from the new month. A base with pattern "1" and a new month two
            // later gives "new:011". A zero or negative gap adds nothing and keeps the old pattern
            // under the new key.
            for (short i = 1; i <= diffMonth; i++) {
                baseDataBuilder.append((i == diffMonth)?"1":"0");
            }

            newBaseData = baseDataBuilder.append(retention).toString();

            // 21 characters is six for the month, one for the colon and 14 pattern positions.
            // Older months beyond that are cut off.
            if (newBaseData.length() > 21) {
                newBaseData = newBaseData.substring(0, 21);
            }
        }

        return newBaseData;
    }

    /**
     * 日次・週次の継続率の算出
     *
     * @param newDate 更新日(YYYYMMDD形式)
     * @param baseTime 初日(YYYYMMDD形式)
     * @param retention 継続率パターン(0か1の表す文字列)
     * @param interval d:日次、w:週次
     * @return 継続率データ文字列
     */
    String buildDailyOrWeeklyRetention(String newDate, String baseTime, String retention, char interval) {
        String newBaseData = "";
        if (!CustomLogUtil.isValidDateFormat(newDate, "yyyyMMdd") ||
            !CustomLogUtil.isValidDateFormat(baseTime, "yyyyMMdd") ||
            !CustomLogUtil.isBinaryString(retention)) {
            return "";
        }

        // For daily strings, 102 = 8 date characters + colon + 93 pattern positions. For weekly
        // strings, 23 leaves 14 positions.
        short MAX_LENGTH = 0;
        int unit = 0;
        if (interval == 'd') {
            MAX_LENGTH = 102;
            unit = 24 * 60 * 60;
        } else if (interval == 'w') {
            MAX_LENGTH = 23;
            unit = 24 * 60 * 60 * 7;
        }

        // With no base the result is the bare date with no colon, so the first send reports an
        // empty pattern and later rolls start from this date.
        if (!CustomLogUtil.isNotEmpty(baseTime)) {
            newBaseData = newDate;
        } else {
            // Both dates are parsed at midnight in the default time zone, so the difference is in
            // seconds.
            long diffTime = parseTimestamp(newDate+"000000") - parseTimestamp(baseTime+"000000");

            if (diffTime <= 0) {
                // A same-day call, or a date before the base, keeps the pattern and only moves the
                // key to the new date.
                newBaseData = newDate + ":" + retention;
            } else {
                // diffTime may be an hour off across a clock change, so the quotient is rounded
                // to whole days or weeks.
                short diffDay = (short)Math.round((double)diffTime / unit);
                StringBuilder baseDataBuilder = new StringBuilder(MAX_LENGTH);
                baseDataBuilder.append(newDate);
                baseDataBuilder.append(":");

                // As with months, the 1 at position diffDay marks the old base date and the old
                // pattern follows it. A base with "1" and a new date three units later gives
                // "new:0011".
                for (short i = 1; i <= diffDay; i++) {
                    baseDataBuilder.append((i == diffDay)?"1":"0");
                }

                newBaseData = baseDataBuilder.append(retention).toString();

                if (newBaseData.length() > (int)MAX_LENGTH) {
                    newBaseData = newBaseData.substring(0, MAX_LENGTH);
                }
            }
        }

        return newBaseData;
    }

    /**
     * 最初に起動した時間を保存
     *
     * @param ts
     */
    void setFirstTime(Long ts) {
        this.installTime = ts;
    }

    /**
     * 最初に起動した時間を取得
     *
     * @return 最初に起動した時間
     */
    Long getFirstTime() {
        return this.installTime;
    }

    /**
     * yyyyMMddHHmmss形式の文字列をUNIX時間(秒)に変換する
     *
     * @param dateStr yyyyMMddHHmmss形式の文字列
     * @return UNIX時間(秒)、変換できない場合は0
     */
    Long parseTimestamp(String dateStr) {
        Long ret = Long.valueOf(0);
        // Anything not exactly 14 characters returns 0. So does any value that is not a real
        // calendar time, because lenient parsing is off and month 13, for example, is rejected
        // instead of rolled over.
        if (!CustomLogUtil.isNotEmpty(dateStr) || dateStr.length() != 14) {
            return ret;
        }

        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            sdf.setLenient(false);
            date = sdf.parse(dateStr);

            return date.getTime() / 1000;
        } catch (ParseException pe) {
            // 何もしない
        }

        return ret;
    }

    /**
     * Sessionに任意パラメータを追加する
     */
    void addCustomParam(String type, String subtype, String key, String value) {
        // Both key checks and the value check must pass; otherwise the call is silently ignored.
        if(
            CustomLogUtil.isValidParamKey(key) &&
            CustomLogUtil.isValidPageParamKey(key) &&
            CustomLogUtil.isValidVariable(value)
        ) {
            sessionManager.addParam(type, subtype, key, value);
        }
    }

    /**
     * Sessionから任意パラメータを削除する
     */
    void removeCustomParam(String type, String subtype, String key) {
        sessionManager.removeParam(type, subtype, key);
    }

    /**
     * 指定時刻(ミリ秒)を含む週の月曜日の日付(yyyyMMdd)を取得する
     */
    String getWeekStartDate(Long timestamp) {
        Calendar cal = Calendar.getInstance();
        // The first day of the week is set before the time, so setting DAY_OF_WEEK to Monday moves
        // back within a Monday-to-Sunday week. A Sunday maps to the Monday six days earlier.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        return sdf.format(cal.getTime().getTime());
    }

    /**
     * type・subtypeからSessionのキーを生成する(typeが空の場合は"app")
     */
    static String buildSessionKey(String type, String subtype) {
        StringBuilder key = new StringBuilder();
        // An empty type becomes "app", so an empty type and "app" with the same subtype share one
        // session.
        key.append(!CustomLogUtil.isNotEmpty(type) ? "app" : type);
        if (CustomLogUtil.isNotEmpty(subtype)) {
            key.append("_");
            key.append(subtype);
        }

        return key.toString();
    }

    /**
     * type・subtype・期間からSharedPreferencesのキーを生成する
     */
    static String buildPreferenceKey(String type, String subtype, char interval) {
        StringBuilder key = new StringBuilder();
        key.append(!CustomLogUtil.isNotEmpty(type) ? "app" : type);
        if (CustomLogUtil.isNotEmpty(subtype)) {
            key.append("_");
            key.append(subtype);
        }

        // The interval suffix is added only when CustomLogUtil.isNotEmptyLong accepts it. In that
        // case type "app", subtype "push" and 'd' give "app_push_d".
        if (CustomLogUtil.isNotEmptyLong(interval)) {
            key.append("_");
            key.append(interval);
        }

        return key.toString();
    }

    static void setEnabled(boolean state) {
        enabled = state;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static CustomLogger getLogger(CustomLogAnalyticsImpl analytics) {
        return analytics.logger;
    }

    static Context getContext(CustomLogAnalyticsImpl analytics) {
        return analytics.context;
    }

    static SessionManager getSessionManager() {
        return sessionManager;
    }
}
