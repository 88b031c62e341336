/*
 * Thin wrapper over the YJPvLibrary instance for requesting, reading and syncing the EI cookie.
 * The constructor resolves the context and the test flag once, and generateEICookie and both sync
 * methods pass that context to the library. Every method catches any Throwable and logs its stack
 * trace through CustomLogUtil.logError instead of throwing; in that case getEICookie returns null.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.weltalin.customlogpv.YJPvLibrary;

/**
 * Gets the Eicookie for analytics measurement<br>
 * 計測用のEicookieを取得するクラス<br>
 */
public class CustomLogEICookieManager {

    private final YJPvLibrary yjPvLibrary = YJPvLibrary.getInstance();
    private Context context;
    /**
     * True unless the log destination is "production"; it is passed to requestNopv.
     */
    private boolean test = false;

    /**
     * 計測用のEicookieを取得するクラス<br>
     * 
     * @param context Applicationのcontext<br>
     * 
     */
    public CustomLogEICookieManager(final Context context){
        // A null context falls back to the context held by CustomLogPrivate, which may itself be
        // null.
        try {
            this.context = context;

            if(this.context != null) {
                // The application context is kept instead of the one passed in.
                this.context = this.context.getApplicationContext();
            } else {
                if (CustomLogPrivate.getInstance().context != null) {
                   this.context = CustomLogPrivate.getInstance().context;
                }
            }

            // A null destination makes this equals call throw. The catch below logs it, test stays
            // false, and the custom user agent step is skipped.
            if(!CustomLogPrivate.getInstance().getLogDestination().equals("production")) {
                test = true;
            }

            if(CustomLogUtil.isNotEmpty(CustomLogPrivate.getInstance().getCustomUserAgent())){
                // Sets the extra user agent on the library instance that every later call from
                // this manager goes through.
                yjPvLibrary.setExtraUAString(CustomLogPrivate.getInstance().getCustomUserAgent());
            }

        } catch (Throwable t) {
            // The stack trace is printed into a string and flushed before toString, so the whole
            // trace is logged.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();
            CustomLogUtil.logError(writer.toString());
        }
    }

    /**
     * Eicookie取得リクエストを開始します<br>
     * <p> コンストラクタ呼び出し後に任意のタイミングで呼び出してください</p>
     */
    public void generateEICookie() {
        try {
            yjPvLibrary.requestNopv(context, test);
        } catch (Throwable t) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();
            CustomLogUtil.logError(writer.toString());
        }
    }

    /**
     * Eicookieを取得します<br>
     * @return EICookie
     */
    public final String getEICookie(){
        try{
            // The library's current BCookie is preferred. The copy in preferences is read only
            // when it is null, not when it is empty.
            String bcookie = yjPvLibrary.getBCookie(); 

            // Fall back to the BCookie shared between apps
            if (bcookie == null) {
                bcookie = yjPvLibrary.getSharedBCookieFromPreferences(context);
            }

            return bcookie;
        } catch (Throwable t) {

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();
            CustomLogUtil.logError(writer.toString());

            // Callers get null both on failure and when both sources return null.
            return null;
        }
    }

    /**
     * Eicookieリクエスト結果のリスナーを登録する<br>
     *
     * @param listener CustomLogEICookieManagerListener結果のリスナーメソッドクラス
     */
    public final void setCustomLogEICookieManagerListener(CustomLogEICookieManagerListener listener) {
        try{
            // The listener is wrapped in an EICookieRequestAdapter before it is registered; a null
            // listener is handed to the adapter as it is.
            yjPvLibrary.setYJPvRequestListener(new EICookieRequestAdapter(listener));
        } catch (Throwable t) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();
            CustomLogUtil.logError(writer.toString());
        }
    }

    /**
     * アプリ間で共有されたBCookieの同期を開始します
     * <p> コンストラクタ呼び出し後に任意のタイミングで呼び出してください</p>
     */
    public final void startEICookieSync() {
        try {
            // Uses the context resolved in the constructor, which is null if both the argument and
            // CustomLogPrivate's context were null.
            yjPvLibrary.startBcookieSync(context);
        } catch (Throwable t) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();
            CustomLogUtil.logError(writer.toString());
        }
    }

    /**
     * アプリ間で共有されたBCookieの同期を停止します
     */
    public final void stopEICookieSync() {
        try {
            yjPvLibrary.stopBcookieSync(context);
        } catch (Throwable t) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();
            CustomLogUtil.logError(writer.toString());
        }
    }
}
