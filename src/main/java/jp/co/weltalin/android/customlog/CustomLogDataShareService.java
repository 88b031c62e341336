/*
 * Bound service that lets other processes read and offer a shared duid with its timestamp through
 * an ICustomLogDataShareService binder. Both binder methods pass the application context to
 * package-private methods. These first check that the calling app has the same signature as this
 * one, then read or write a DuidStore. Writes are serialized on the class lock.
 */
package jp.co.weltalin.android.customlog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * プロセス間で共通データ（Duid等）を共有させるためのサービス。
 */
public class CustomLogDataShareService extends Service {

    private final ICustomLogDataShareService.Stub mBinder = new ICustomLogDataShareService.Stub() {

        @Override
        public boolean setDuid(String duid, long timestamp) {
            return setDuidImpl(CustomLogDataShareService.this.getApplicationContext(), duid, timestamp);
        }

        @Override
        public Map<String, String> getDuid() {
            return getDuidImpl(CustomLogDataShareService.this.getApplicationContext());
        }
    };

    /**
     * Duid情報を取得して返す（getDuidのimplementationメソッド）。
     * @param context アプリケーションのコンテキスト。
     * @return Duid情報。別アプリに返す時にMapなので、その形に合わせている。
     */
    /*package*/
    Map<String, String> getDuidImpl(Context context) {
        // These defaults, an empty duid and the timestamp "0", are what a rejected caller gets
        // back, and also what any caller gets when the stored duid is empty.
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("yssens_duid", "");
        ret.put("yssens_duid_timestamp", String.valueOf(0));

        if (!isCalledFromSameVendorApp(context)) {
            return ret;
        }

        DuidStore duidStore = new DuidStore(context);
        String duid = duidStore.getDuid();
        long duidTimestamp = duidStore.getDuidTimestamp();
        if (CustomLogUtil.isNotEmpty(duid)) {
            ret.put("yssens_duid", duid);
            ret.put("yssens_duid_timestamp", String.valueOf(duidTimestamp));
        }
        return ret;
    }

    /**
     * このServiceの呼び出し元が、同じ署名を持つアプリかチェックする。
     * @param context アプリケーションのコンテキスト。
     * @return 呼び出し元が同じ署名を持つ場合はtrue。
     */
    public boolean isCalledFromSameVendorApp(Context context) {
        // Binder.getCallingUid names the remote caller only while a binder call is being handled,
        // so this check has to run inside the stub methods.
        int callingUid = Binder.getCallingUid();

        PackageManager pm = getPackageManager();
        String[] packageNames = pm.getPackagesForUid(callingUid);
        if (packageNames == null || packageNames.length == 0) {
            return false;
        }

        // Only the first package that shares the calling uid is compared with this app's package.
        return CustomLogUtil.haveSameSignature(context, packageNames[0], context.getPackageName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 他プロセスからのsetDuidを実装する。
     * 既存のタイムスタンプより古いduidのみ保存する。
     * @param context アプリケーションのコンテキスト。
     * @param duid セットするduid。
     * @param timestamp セットするduidのタイムスタンプ。
     * @return セットに成功した場合は<code>true</code>。
     */
    /*package*/
    boolean setDuidImpl(Context context, String duid, long timestamp) {
        if (!isCalledFromSameVendorApp(context)) {
            return false;
        }
        synchronized (CustomLogDataShareService.class) {
            DuidStore duidStore = new DuidStore(context);
            long preTimestamp = duidStore.getDuidTimestamp();
            // An empty duid or a zero timestamp is refused, because zero also marks a stored
            // timestamp that was never set.
            if (duid == null || duid.equals("") || timestamp == 0) {
                return false;
            }

            // Only an older duid replaces a stored one: with 1000 stored, 900 is saved, while 1000
            // or 1200 is refused. When nothing is stored, any non-zero timestamp is saved.
            if (preTimestamp != 0 && timestamp >= preTimestamp) {
                return false;
            }
            return duidStore.saveDuid(duid, timestamp);
        }
    }
}
