/*
 * Exposes a process-wide logging facade: getInstance() lazily creates one CustomLogger, and every
 * instance reads the same static volatile customLogPrivate, so state set up by start() is seen by
 * all callers. start() must succeed before most operations do anything; they check isStarted()
 * first and otherwise log an ORDER usage error and return false or return early. Most public
 * methods forward to customLogPrivate or CustomLogUtil, catch failures, log them and return a
 * default instead of throwing. The package-private logClick, logEvent and logView overloads narrow
 * down, filling in a HierarchyId and option, to one method per event type that calls sendLogEntry
 * with a LogEntry.EventType.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.util.Log;

import java.util.Observer;
import java.util.Properties;

/**
 * 事前に CustomLogger.start() メソッドを実行してください。
 * 
 * Observer
 * CustomLoggerインスタンスのaddObserver()メソッドで登録することができます。
 */
public class CustomLogger {
	/**
	 * Shared by every CustomLogger instance; null until the first start() call, and volatile so
	 * the value assigned there is visible to other threads that read it.
	 */
	private static volatile CustomLogPrivate customLogPrivate;
    public static final String SDK_NAME = "CustomLogger";

    /**
     * Integer form of the release version, returned by getSdkVersionCode() alongside the string in
     * SDK_RELEASE_VER.
     */
    public static final int    SDK_RELEASE_VERCODE     = 10400;
	public static final String SDK_RELEASE_VER = "1.4.0";

	/**
	 * Held and lazily filled by getInstance(); the constructor is protected so callers go through
	 * that method.
	 */
	protected static CustomLogger _instance;

	/**
	 * CustomLoggerのライブラリバージョンを取得
	 */
	public static String getSdkVersion() {
		return SDK_RELEASE_VER;
	}

    public static int getSdkVersionCode() {
        return SDK_RELEASE_VERCODE;
    }

    /**
     * True for null or a zero-length string, so isEmpty(null) and isEmpty("") both return true.
     */
    static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }
	/**
	 * ログを送信します。
	 * @return ログの送信成功：true / ログの送信失敗：false
	 */
	public boolean flush() {
		try {
            CustomLogUtil.logDebug("CustomLoggerのメソッド flush() が呼ばれました。");
            // customLogPrivate is null or not started until start() succeeds, so the call reports
            // false instead of touching it.
            if (!isStarted()) {
                logNotStarted("flush()");

                return false;
            }
			// The result of send() is passed through; a Throwable from it is logged below and
			// becomes false.
			return customLogPrivate.send();
		} catch (Throwable e) {

		    CustomLogUtil.logException("CustomLogger.flush", e);
			return false;
		}
	}

	/**
	 * 現在有効な Application の Context を取得します。Contextが無効の場合は null が返却されます。
	 * @return Application の Context / Contextが無効の場合：null
	 */
	public Context getAppContext(){
		Context context = null;
		try{
			// Only a null check, not isStarted(): the context field is read whenever
			// customLogPrivate exists, and before the first start() the result is null.
			if(customLogPrivate != null){
				context = customLogPrivate.context;
			}
		}catch(Throwable e) {
		}

		return context;
	}

	/**
	 * 現在有効な HierarchyId を取得します。
	 * @return HierarchyId / HierarchyIdがない場合：空文字
	 */
	@Deprecated
	public String getAppHierarchyId() {
		String id = "";
		try {
			if (customLogPrivate != null) {
				// Same rule as getAppContext(): before the first start() the empty string is
				// returned.
				id = customLogPrivate.getHierarchyId();
			}
		} catch(Throwable e) {
		}

		return id;
	}

	/**
	 * コンソールログが出力されるかどうかを取得
	 * @return true:出力, false:出力しない
	 */
	public boolean getConsoleLogging() {
		boolean consoleLog = false;
		try {
			if (customLogPrivate != null) {
				consoleLog = customLogPrivate.isConsoleLog();
			}
		} catch (Throwable e) {
		}

		return consoleLog;
	}
    /**
     * CustomLogの送信時に使用されるUserAgentを返す
     */
    public String getUserAgent(){
        String ua = "";
        try{
            // Before start() the empty string is returned, and a Throwable from CustomLogUtil also
            // resets the result to empty.
            if(isStarted()) {
                ua = CustomLogUtil.getUserAgent();
            }
        } catch (Throwable e) {
            ua = "";
        }

        return ua;
    }

	/**
	 * ログイン状態かを取得します。
	 * ログイン状態であればtokenがセットされています。
	 */
	public boolean isLogin() {
		try {
			// Does not require start(); any Throwable while checking the token is reported as not
			// logged in.
			return CustomLogUtil.hasAccessToken();
		} catch(Throwable e) {
			return false;
		}
	}
	/**
	 * CustomLoggerが起動中かを返します。
	 * 既にStartされていたらtrue,されていなければfalse
	 */
	public boolean isStarted() {
		// Null before the first start(); after that the started flag of customLogPrivate decides.
		if (customLogPrivate == null) {
			return false;
		}
		return customLogPrivate.isStarted();
	}
	/**
	 * 初期状態を確認し、パラメータをセットし、送信状態へ。
	 * 呼び出しは1回のみ
	 * アプリケーション毎に呼び出し
	 */
	public boolean start(final Context activity, final Properties configProps) {

		  try {
			  //CustomLoggerPrivateクラス生成(初回のみ呼ばれる)
			  if (customLogPrivate == null) {
		          customLogPrivate = CustomLogPrivate.getInstance();
			  }
			  // CustomLoggerPrivateがstartしていなければ
			  if (!customLogPrivate.isStarted()) {
				  // Checked before customLogPrivate.start(), so nothing is started and the caller
				  // can call start() again with a non-null context.
				  if (activity == null) {
                      logActivityEmpty();
					  return false;
				  }
				  // Any Throwable from here is logged by logException and turned into false by the
				  // catch below.
				  customLogPrivate.start(activity, configProps);

			  } else {
	              // A second call after a successful start is rejected with false, so Properties
	              // passed the second time are ignored.
	              CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.ORDER,
	                      "CustomLogger.start() はアプリから1度だけ実行して下さい。");
	              return false;

			  }
		  } catch(Throwable e) {
		      CustomLogUtil.logException("CustomLogger.start", e);
			  return false;
		  }
		  return true;

	}

    private void logActivityEmpty() {
        // Written straight to the Android log with Log.e under the SDK_NAME tag, followed by a
        // line saying no logs will be collected or sent.
        Log.e(CustomLogger.SDK_NAME, CustomLogUtil.CustomLogErrorType.USAGE + " " +CustomLogUtil.CustomLogStage.MSTPARAM + " メソッド start() のパラメータ Context activity は指定必須です。");

        Log.e(CustomLogger.SDK_NAME, "start() メソッドが完了しなかったため、全てのログが取得・送信されません。");
    }

    private void logMustParamEmpty(String methodName, String param) {
        // MSTPARAM usage error naming the method and parameter, e.g.
        // logMustParamEmpty("logView()", "String name").
        CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.MSTPARAM,
                "メソッド " + methodName + " のパラメータ " + param + " は指定必須です");
    }

    private void logNoHierarchyId(String methodName) {
        // CONFIG-stage usage error for methods that need the app-wide HierarchyId when none was
        // configured.
        CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.CONFIG,
                "アプリ共通のHierarchyIdを設定しなかった場合、HierarchyIdを引数で指定しない " + methodName + " は実行できません。");
    }

    private void logNotStarted(String methodName) {
        // ORDER-stage usage error, written with Log.e under the SDK_NAME tag.
        Log.e(CustomLogger.SDK_NAME, CustomLogUtil.CustomLogErrorType.USAGE + " " +CustomLogUtil.CustomLogStage.ORDER + " CustomLogger.start() を実行してからメソッド " + methodName + " を呼んで下さい。");
    }

    /**
	 * CustomLoggerで計測されるログをツールで表示したい場合、addObserver()でObserverを登録します
	 * @param o
	 */

	public void addObserver(Observer o) {
		// No try/catch here, so a Throwable from addLogObserver reaches the caller.
		if (!isStarted()) {
            logNotStarted("addObserver()");

			return;
		}
		customLogPrivate.addLogObserver(o);
	}

	/**
	 * アクセストークンの設定を解除します。
	 */
	public void unsetAccessToken() {
		try {
			// Before start() the method returns silently with nothing logged.
			if (isStarted()) {
				customLogPrivate.flushPending();
			}
		} catch (Throwable e) {

		    CustomLogUtil.logException("CustomLogger.unsetAccessToken", e);
		}
	}
	/**
	 * 指定したデータをCustomLoggerが保持するデータから削除します
	 * @param key
	 * @return true:削除成功、false:削除失敗
	 */
	public boolean unsetValueFromCommonData(String key) {
		try {
            CustomLogUtil.logDebug("CustomLoggerのメソッド unsetValueFromCommonData() が呼ばれました。");
			if (!isStarted()) {
                logNotStarted("unsetValueFromCommonData()");

				return false;
			}
				// The result is passed through; before start(), or after a Throwable, false is
				// returned.
				return customLogPrivate.deleteLogs(key);
		} catch (Throwable e) {

		    CustomLogUtil.logException("CustomLogger.unsetValueFromCommonData", e);
		}
		return false;
	}

	/**
	 * 指定したKey/Valueを自動付与するデータとして管理します
	 * @param key
	 * @param value
	 * @return true:成功、false:失敗
	 */
	public boolean setValueToCommonData(String key,String value) {
        try {
            CustomLogUtil.logDebug("CustomLoggerのメソッド setValueToCommonData() が呼ばれました");

            if (!isStarted()){
                logNotStarted("setValueToCommonData()");
                return false;
            }

            // An invalid key returns false without a log line from this method.
            if (!CustomLogUtil.isValidKey(key)) {
                return false;
            }
                return customLogPrivate.storeRecord(key, value);

        } catch (Exception e) {
            // Only Exception is caught here, unlike the Throwable catches elsewhere, so an Error
            // thrown below reaches the caller.
            CustomLogUtil.logException("CustomLogger.setValueToCommonData", e);
        }

        return false;
	}
	/**
	 * ログインして得られたAccessTokenの値をセットします。
	 * @param acToken
	 */
	public void setAccessToken(String acToken) {
		try {
			// Before start() the token is dropped without any log line.
			if (isStarted()) {
				customLogPrivate.removeLog(acToken);
			}
		} catch (Throwable e) {

		    CustomLogUtil.logException("CustomLogger.setAccessToken", e);
		}
	}

    boolean logClick(long hierarchyId, String option, CustomLogPageData data, CustomLogParams clickOption) {
        if (!isStarted()) {
            logNotStarted("logClick()");
            return false;
        }
        // Every logClick overload ends here; null is passed for the link list and false for the
        // last flag.
        return customLogPrivate.sendLogEntry(LogEntry.EventType.CLICK, hierarchyId, option, data, null, clickOption, false);
    }

    boolean logEvent(String name, long hierarchyId, String option, CustomLogPageData data) {
        if (!isStarted()) {
            logNotStarted("logEvent()");
            return false;
        }
        // Only null is rejected; an empty name is still stored as _cl_action.
        if (name == null) {
            logMustParamEmpty("logEvent()", "String name");
            return false;
        }
        // When data is given, that same object is modified: _cl_action is added to the caller's
        // CustomLogPageData.
        CustomLogPageData pageData = data == null ? new CustomLogPageData() : data;
        pageData._put("_cl_action", name);
        return customLogPrivate.sendLogEntry(LogEntry.EventType.EVENT, hierarchyId, option, pageData, null, null, false);
    }

    boolean logView(String name, long hierarchyId, String option, CustomLogPageData data, LinkDataList viewOption) {
        if (!isStarted()) {
            logNotStarted("logView()");
            return false;
        }
        if (name == null) {
            logMustParamEmpty("logView()", "String name");
            return false;
        }
        CustomLogPageData pageData = data == null ? new CustomLogPageData() : data;
        // 空文字の場合は画面名を付与しない
        if (!name.equals("")) {
            pageData._put("_sn", name);
        }
        return customLogPrivate.sendLogEntry(LogEntry.EventType.LINKVIEWS, hierarchyId, option, pageData, viewOption, null, false);
    }

    boolean logClick(long hierarchyId, CustomLogPageData data, CustomLogParams clickOption) {
        if (!isStarted()) {
            logNotStarted("logClick()");
            return false;
        }
        // Forwards with option null to the overload that sends the entry.
        return logClick(hierarchyId, null, data, clickOption);
    }

    boolean logEvent(String name, long hierarchyId, CustomLogPageData data) {
        if (!isStarted()) {
            logNotStarted("logEvent()");
            return false;
        }
        return logEvent(name, hierarchyId, null, data);
    }

    boolean logView(String name, long hierarchyId, CustomLogPageData data, LinkDataList viewOption) {
        if (!isStarted()) {
            logNotStarted("logView()");
            return false;
        }
        return logView(name, hierarchyId, null, data, viewOption);
    }

    // アプリ共通のHierarchyIdが無い場合は 0 を使用する
    boolean logClick(CustomLogPageData data, CustomLogParams clickOption) {
        if (!isStarted()) {
            logNotStarted("logClick()");
            return false;
        }
        // The HierarchyId string is parsed with Long.valueOf, so "123" becomes 123L and a missing
        // id gives 0L; a non-numeric id throws NumberFormatException, which these overloads do not
        // catch.
        return logClick(customLogPrivate.hasHierarchyId() ? Long.valueOf(customLogPrivate.getHierarchyId()).longValue() : 0L, data, clickOption);
    }

    boolean logEvent(String name, CustomLogPageData data) {
        if (!isStarted()) {
            logNotStarted("logEvent()");
            return false;
        }
        // Same HierarchyId rule as logClick(data, clickOption): parsed when present, 0L otherwise.
        return logEvent(name, customLogPrivate.hasHierarchyId() ? Long.valueOf(customLogPrivate.getHierarchyId()).longValue() : 0L, data);
    }

    boolean logView(String name, CustomLogPageData data, LinkDataList viewOption) {
        if (!isStarted()) {
            logNotStarted("logView()");
            return false;
        }
        // Same HierarchyId rule as the other overloads without an id argument.
        return logView(name, customLogPrivate.hasHierarchyId() ? Long.valueOf(customLogPrivate.getHierarchyId()).longValue() : 0L, data, viewOption);
    }


    /** Do Not Call 「ログ機能本体の使用者は、CustomLoggerクラスの各メソッドを使って計測ログを実装する」。
     * @hide
     */
	protected CustomLogger() {
		// Singleton pattern
	}

    /** Do Not Call 「ログ機能本体の使用者は、CustomLoggerクラスの各メソッドを使って計測ログを実装する」。
     * getInstance() Returns a singleton CustomLogger
     * @hide
     */
	public static synchronized CustomLogger getInstance() {
		// The method is static synchronized, so concurrent first calls still create only one
		// instance.
		if (_instance == null) {
			_instance = new CustomLogger();
		}
		return _instance;
	}

    /** Do Not Call 「ログ機能本体の使用者は、CustomLoggerクラスの各メソッドを使って計測ログを実装する」。
     * @hide
     */
    public static final Boolean ADVIEW_TESTING = Boolean.FALSE;

    @Deprecated
    public static final String KEY_HIERARCHYID = "hierarchyId";

    public static final String KEY_LINKDATA = "linkData";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_PAGEDATA = "pageData";
    public static final String KEY_LINK = "_cl_link";
    public static final String KEY_INDEX = "_cl_index";
    public static final String KEY_MODULE = "_cl_module";
    public static final String KEY_POSITION = "_cl_position";

    public static final String KEY_LINKS = "links";
    public static final String KEY_NAME = "name";

	@Deprecated
	public static final String CONFIG_KEY_APP_HIERARCHYID = "CONFIG_KEY_APP_HIERARCHYID";
    @Deprecated
    public static final String CONFIG_KEY_APP_NAME = "CONFIG_KEY_APP_NAME";
    @Deprecated
    public static final String CONFIG_KEY_APP_VERSION = "CONFIG_KEY_APP_VERSION";
	public static final String CONFIG_KEY_CUSTOMUSERAGENT = "CONFIG_KEY_CUSTOMUSERAGENT";
    /**
     * 接続先変更用設定キー
     * CONFIG_KEY_LOG_DESTINATION_PRODUCTION="production" : 本番用
     */
    public static final String CONFIG_KEY_LOG_DESTINATION_PRODUCTION = "CONFIG_KEY_LOG_DESTINATION_PRODUCTION";
    public static final String CONFIG_KEY_SECURE_TRANSPORT = "CONFIG_KEY_SECURE_TRANSPORT";
    /**
     * Value paired with CONFIG_KEY_LOG_DESTINATION_PRODUCTION, as described in the Javadoc above
     * it.
     */
    public static final String CONFIG_VALUE_LOG_DESTINATION_PRODUCTION = "production";
    /** The key for the configuration property of maximum rows stored in the database buffer */
    public static final String CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS = "CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS";
    /** The key for the configuration property for flush interval */
    public static final String CONFIG_KEY_FLUSH_INTERVAL_SECONDS = "CONFIG_KEY_FLUSH_INTERVAL_SECONDS";
    /** The key for the configuration property for compression */
    public static final String CONFIG_KEY_COMPRESSION = "CONFIG_KEY_COMPRESSION";
    /** The key for the configuration property for console logging */
    public static final String CONFIG_KEY_CONSOLE_LOG = "CONFIG_KEY_CONSOLE_LOG";

    public static final String CONFIG_KEY_LOG_REPORT = "CONFIG_KEY_LOG_REPORT";
}
