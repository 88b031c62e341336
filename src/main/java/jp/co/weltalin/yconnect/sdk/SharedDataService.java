/*
 * Bound service that exposes the shared-data binder to other apps and is backed by the
 * SecureAccountStore singleton. Each of the three calls first checks the calling UID's package
 * with PackageVerifier; if the check fails, it does nothing or returns null. The SharedData slots
 * carry store values under other names: the session-token slot holds the V1 shared ID token, the
 * refresh-token slot holds the snonce, and the ID-token slot holds the V2 shared ID token.
 */
package jp.co.weltalin.yconnect.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.account.SecureAccountStore;
import app.helpers.Logger;
import helpers.PackageVerifier;
import jp.co.weltalin.yconnect.data.storage.FidoLogList;

public class SharedDataService extends Service {
    private static final String TAG = SharedDataService.class.getSimpleName();
    
    private ISharedDataService.Stub binder = new ISharedDataService.Stub() {
        private boolean isCallerAllowed() {
            final int uid = Binder.getCallingUid();
            Logger.verbose(TAG, "calling uid: " + uid);

            // Several packages can share one UID, and only the first name returned is checked.
            final String[] packages = getPackageManager().getPackagesForUid(uid);
            if(packages == null || packages.length == 0) {
                Logger.error(TAG, "Failed to get packageName from calling uid.");
                return false;
            }

            final String processName = packages[0];//パッケージ名
            Logger.verbose(TAG, "calling processName:" + processName);
            return PackageVerifier.verifier.isTrusted(getApplicationContext(), processName);
        }

        @Override
        public SharedData loadData() {
            if (!isCallerAllowed()) {
                return null;
            }
            final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
            final Context context = getApplicationContext();
            final String v1SharedIdToken = secureAccountStore.getV1SharedIdToken(context);
            final String snonce = secureAccountStore.getSnonce(context);
            final String v2SharedIdToken = secureAccountStore.getV2SharedIdToken(context);
            // A missing FIDO log list is sent as an empty string; otherwise its string form is
            // sent.
            final String fidoLog = (secureAccountStore.getFidoLogList(context) == null) ?"":secureAccountStore.getFidoLogList(context).toString();
            // Without an snonce the call returns null, even if one or both shared ID tokens are
            // stored.
            if (TextUtils.isEmpty(snonce)) {
                return null;
            }
            // The arguments follow the four-argument constructor order: session slot, refresh
            // slot, ID slot, then FIDO log.
            return new SharedData(v1SharedIdToken, snonce, v2SharedIdToken, fidoLog);
        }

        @Override
        public void saveData(SharedData sharedData) {
            if (!isCallerAllowed()) {
                return ;
            }
            final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
            final Context context = getApplicationContext();
            // Each value is saved only when non-empty, so an empty field leaves the stored value
            // untouched; in this service, clearData is the only path that deletes anything.
            if (!TextUtils.isEmpty(sharedData.getSessionToken())) {
                secureAccountStore.saveV1SharedIdToken(context, sharedData.getSessionToken());
            }
            if (!TextUtils.isEmpty(sharedData.getRefreshToken())) {
                secureAccountStore.saveSnonce(context, sharedData.getRefreshToken());
            }
            if (!TextUtils.isEmpty(sharedData.getIdToken())) {
                secureAccountStore.saveV2SharedIdToken(context, sharedData.getIdToken());
            }
            if (!TextUtils.isEmpty(sharedData.getFidoLogList())) {
                // The FIDO log string is parsed as JSON into a FidoLogList before it is stored.
                secureAccountStore.saveFidoLogList(context, new Gson().fromJson(sharedData.getFidoLogList(), FidoLogList.class));
            }
        }

        @Override
        public void clearData() {
            if (!isCallerAllowed()) {
                return ;
            }
            final SecureAccountStore secureAccountStore = SecureAccountStore.getInstance();
            // Only the two shared ID token delete calls are made; the snonce and the FIDO log list
            // are not touched here.
            secureAccountStore.deleteV1SharedIdToken(getApplicationContext());
            secureAccountStore.deleteV2SharedIdToken(getApplicationContext());
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        // Every binding client receives this same stub instance.
        return (IBinder) binder;
    }
}
