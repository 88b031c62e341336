/*
 * Persists BOX account state and member flags in the private "box_info" SharedPreferences file and
 * rebuilds the model objects from it, serving as the BoxInfoCache behind CachingBoxInfoSource.
 * saveAccountInfo and saveMemberInfo write every value plus a cached flag in one editor apply, and
 * the invalidate methods clear only that flag. The getters never check the flags, so callers must
 * ask isCached or isMemberInfoCached first; a missing key falls back to its default. The remaining
 * source operations return null or do nothing.
 */
package app.boxinfo;

import android.content.Context;
import android.content.SharedPreferences;

import app.backup.model.BackupItem;
import app.util.Result;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import account.Cap;
import app.model2.Quota;
import app.model2.Storage;

import app.result.BoxResult;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * {@link SharedPreferences} を使用した BOX 情報のキャッシュ実装。
 * アカウント状態、メンバー情報をプリファレンスに保存・読み込みする。
 * シングルトンパターンで提供される。
 */
public class BoxInfoPreferences implements BoxInfoCache {

    private final SharedPreferences prefs;
    /**
     * Public and mutable; assigned by the first getInstance call.
     */
    public static BoxInfoPreferences instance;

    private BoxInfoPreferences(Context context) {
        this.prefs = context.getSharedPreferences("box_info", Context.MODE_PRIVATE);
    }

    /** BoxInfoPreferences のシングルトンインスタンスを返す。 */
    public static BoxInfoPreferences getInstance(Context context) {
        if (instance == null) {
            // Built from whatever context the first caller passes; later calls ignore their
            // argument.
            instance = new BoxInfoPreferences(context);
        }
        return instance;
    }

    @Override
    public void invalidateMemberInfo() {
        // Only the flag is cleared; the stored member values stay, and getMemberInfo still returns
        // them.
        prefs.edit().putBoolean("is_box_member_info_cached", false).apply();
    }

    @Override
    public BoxResult<Integer> createItem(String filename, String mimeType) {
        // CachingBoxInfoSource forwards createItem, registerUser, convertParams and getItemList to
        // its remote source, so it never calls these on the cache.
        return null;
    }

    @Override
    public void registerUser() {

    }

    @Override
    public HashMap<String, String> convertParams(HashMap<String, String> params) {
        return null;
    }

    @Override
    public boolean isCached() {
        return prefs.getBoolean("is_cached", false);
    }

    @Override public BoxUserState getAccountInfo() {
        // The plain not-service flag is checked before the agreed one, and with neither set the
        // stored values are read as a service user. On an empty file this yields a service user
        // with zero counts, null ids, Date(0) and a Limited quota of 0, 0, 0, false.
        if (prefs.getBoolean("is_not_service_user", false)) return new BoxUserState.NotServiceUser(false);
        if (prefs.getBoolean("is_agreed_not_service_user", false)) return new BoxUserState.NotServiceUser(true);
        return new BoxUserState.ServiceUser(getSetupInfo(), getQuotaInfo(), prefs.getBoolean("is_suspend_user", false));
    }

    @Override
    public BoxMemberInfo getMemberInfo() {
        return new BoxMemberInfo(
                prefs.getBoolean("is_premium_user", false),
                prefs.getBoolean("is_ybb_standard_user", false),
                prefs.getBoolean("is_ybb_premium_user", false),
                prefs.getBoolean("is_tokuhodai_user", false),
                prefs.getBoolean("is_ymobile_user", false),
                prefs.getBoolean("is_smart_login_user", false),
                prefs.getBoolean("is_ios_backup_user", false),
                prefs.getBoolean("is_android_backup_user", false)
        );
    }

    @Override
    public void saveMemberInfo(BoxMemberInfo info) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("is_premium_user", info.isPremiumUser());
        e.putBoolean("is_ybb_standard_user", info.isYbbStandardUser());
        e.putBoolean("is_ybb_premium_user", info.isYbbPremiumUser());
        e.putBoolean("is_tokuhodai_user", info.isTokuhodaiUser());
        e.putBoolean("is_ymobile_user", info.isYmobileUser());
        e.putBoolean("is_smart_login_user", info.isSmartLoginUser());
        e.putBoolean("is_ios_backup_user", info.isIosBackupUser());
        e.putBoolean("is_android_backup_user", info.isAndroidBackupUser());
        // The flag is written in the same apply as the values, so it never appears without them.
        e.putBoolean("is_box_member_info_cached", true);
        e.apply();
    }

    @Override
    public boolean isMemberInfoCached() {
        return prefs.getBoolean("is_box_member_info_cached", false);
    }

    @Override
    public void saveAccountInfo(BoxUserState info) {
        SharedPreferences.Editor e = prefs.edit();
        if (!info.isServiceUser()) {
            // A not-service save leaves behind any storage and quota keys from an earlier
            // service-user save. getAccountInfo does not read them while either not-service flag
            // is true.
            putServiceUserState((BoxUserState.NotServiceUser) info, e);
        } else {
            BoxUserState.ServiceUser serviceUser = (BoxUserState.ServiceUser) info;
            putSuspendState(serviceUser, e);
            putSetupState(serviceUser, e);
            putQuotaState(serviceUser, e);
        }
        e.putBoolean("is_cached", true);
        e.apply();
    }

    @Override
    public void invalidateAccountInfo() {
        // Only the flag is cleared; the account values stay in the file.
        prefs.edit().putBoolean("is_cached", false).apply();
    }

    @Override
    public Result<List<BackupItem>> getItemList(boolean useCache) {
        return null;
    }


    private Quota getQuotaInfo() {
        // A missing is_unlimited_user reads as false, so the quota defaults to Limited.
        if (prefs.getBoolean("is_unlimited_user", false)) {
            long capTtl;
            try {
                // cap_ttl may have been stored as an int. getLong then throws ClassCastException,
                // and migrateCapTtl converts the value.
                capTtl = prefs.getLong("cap_ttl", -1L);
            } catch (ClassCastException e) {
                capTtl = migrateCapTtl();
            }
            // The remaining upload bytes and the TTL default to -1 when absent, while quota
            // amounts default to 0.
            return new Quota.Unlimited(
                    prefs.getLong("quota_used", 0L),
                    prefs.getLong("quota_trash", 0L),
                    new Cap(
                            prefs.getLong("remaining_upload_byte", -1L),
                            capTtl
                    ));
        } else {
            return new Quota.Limited(
                    prefs.getLong("quota_max", 0L),
                    prefs.getLong("quota_used", 0L),
                    prefs.getLong("quota_trash", 0L),
                    prefs.getBoolean("is_quota_over", false)
            );
        }
    }

    /**
     * int で保存されている cap_ttl を読み出し、long として保存しなおしてその値を返す。
     * int としても読めない場合は -1 を返す。
     */
    private long migrateCapTtl() {
        try {
            int value = prefs.getInt("cap_ttl", -1);
            // Rewriting the value as a long makes later getLong calls succeed, so the migration
            // runs once. Example: an int 3600 returns 3600L and is stored back as a long.
            prefs.edit().putLong("cap_ttl", (long) value).apply();
            return (long) value;
        } catch (ClassCastException ignored) {
            // When the value is neither a long nor an int, -1 is returned and the key is left as
            // it is, so every later read takes this path again.
            return -1L;
        }
    }

    private Storage getSetupInfo() {
        // A null last-modified date is saved as 0 by putSetupState, so it comes back as Date(0),
        // not null.
        return new Storage(
                prefs.getInt("setup_count", 0),
                prefs.getString("root_uniq_id", null),
                new Date(prefs.getLong("sid_last_modified_date", 0L)),
                prefs.getLong("file_count", 0L),
                prefs.getLong("dir_count", 0L),
                prefs.getString("last_access_date", null)
        );
    }

    private void putServiceUserState(BoxUserState.NotServiceUser userState, SharedPreferences.Editor e) {
        // Clears the suspend flag and sets exactly one of the two not-service flags, which
        // getAccountInfo maps back to the matching agreed value.
        e.putBoolean("is_suspend_user", false);
        if (userState.getAgreed()) {
            e.putBoolean("is_not_service_user", false);
            e.putBoolean("is_agreed_not_service_user", true);
        } else {
            e.putBoolean("is_not_service_user", true);
            e.putBoolean("is_agreed_not_service_user", false);
        }
    }

    private void putQuotaState(BoxUserState.ServiceUser userState, SharedPreferences.Editor e) {
        if (userState.isUnlimited()) {
            // The cast requires getQuota to be a Quota.Unlimited whenever isUnlimited is true; a
            // mismatch throws ClassCastException.
            Quota.Unlimited quota = (Quota.Unlimited) userState.getQuota();
            e.putBoolean("is_unlimited_user", true);
            e.putLong("quota_used", quota.getUsed());
            e.putLong("quota_trash", quota.getTrash());
            e.putLong("remaining_upload_byte", quota.getCap().getRemaining());
            e.putLong("cap_ttl", quota.getCap().getCapTtl());
        } else {
            // The limited branch leaves remaining_upload_byte and cap_ttl untouched.
            Quota.Limited quota = (Quota.Limited) userState.getQuota();
            e.putBoolean("is_unlimited_user", false);
            e.putLong("quota_max", quota.getMax());
            e.putLong("quota_used", quota.getUsed());
            e.putLong("quota_trash", quota.getTrash());
            e.putBoolean("is_quota_over", quota.getOver());
        }
    }

    private void putSuspendState(BoxUserState.ServiceUser userState, SharedPreferences.Editor e) {
        // Clearing both not-service flags is what makes getAccountInfo return a ServiceUser after
        // this save.
        e.putBoolean("is_not_service_user", false);
        e.putBoolean("is_agreed_not_service_user", false);

        if (userState.getSuspended()) {
            e.putBoolean("is_suspend_user", true);
        } else {
            e.putBoolean("is_suspend_user", false);
        }
    }

    private void putSetupState(BoxUserState.ServiceUser userState, SharedPreferences.Editor e) {
        e.putInt("setup_count", userState.getStorage().getSetupCount());
        e.putString("root_uniq_id", userState.getStorage().getRootUniqid());

        // sidLastModified が null の場合は 0 で更新
        Date lastModified = userState.getStorage().getLastModified();
        e.putLong("sid_last_modified_date", (lastModified == null) ? 0L : lastModified.getTime());

        e.putLong("file_count", userState.getStorage().getFileCount());
        e.putLong("dir_count", userState.getStorage().getDirCount());
        e.putString("last_access_date", userState.getStorage().getLastAccessDate());
    }
}
