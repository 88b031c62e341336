package jp.co.weltalin.android.customlog;

/**
 * Receives the phases of an EI cookie request started by CustomLogEICookieManager.generateEICookie.
 */
public interface CustomLogEICookieManagerListener {

    void onGenerateStart();

    void onGenerateSuccess();

    void onGenerateFail(CustomLogEICookieManagerErrorInfo errorInfo);
}
