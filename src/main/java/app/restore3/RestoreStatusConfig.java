/*
 * Stores the progress and settings of a restore run in the preferences named
 * restore_status_config. Run-wide values such as status, last step, start time, destination and
 * the unique ids use fixed keys. Per-type values are keyed by formatting the type into a pattern,
 * so type abc keeps its count under key_count_abc and its other failures under
 * key_failed_other_count_abc. Reads fall back to 0, false or null when nothing is stored, and
 * clear removes every key.
 */
package app.restore3;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.PrefsStore;

/**
 * リストアの状態を保存する
 */
public class RestoreStatusConfig extends PrefsStore {
    public RestoreStatusConfig(Context context) {
        super(context, "restore_status_config");
    }

    /**
     * Shares its key with setTarget. A type that was never marked reads as false, i.e. not a
     * target.
     */
    public boolean isTarget(String type) {
        return getBoolean(String.format("key_is_target_%s", type), false);
    }

    public void setCount(String type, int count) {
        putInt(String.format("key_count_%s", type), count);
    }

    public void setCountProgress(String type, int progress) {
        putInt(String.format("key_count_progress_%s", type), progress);
    }

    /**
     * Sets the processed and failed progress of one type together. They remain separate keys and
     * can still be read one at a time.
     */
    public void setProgress(String type, int countProgress, int failedCountProgress) {
        setCountProgress(type, countProgress);
        setFailedCountProgress(type, failedCountProgress);
    }

    public void setDestination(String destination) {
        putString("key_destination", destination);
    }

    public void setFailedCountProgress(String type, int failedCountProgress) {
        putInt(String.format("key_failed_count_progress_%s", type), failedCountProgress);
    }

    public void setFailedFileLostCount(String type, int count) {
        putInt(String.format("key_failed_file_lost_count_%s", type), count);
    }

    public void setFailedNoFileCount(String type, int count) {
        putInt(String.format("key_failed_no_file_count_%s", type), count);
    }

    public void setFailedOtherCount(String type, int count) {
        putInt(String.format("key_failed_other_count_%s", type), count);
    }

    public void setLastStep(int currentStep) {
        putInt("key_last_step", currentStep);
    }

    public void setMetaUniqueId(String metaUniqueId) {
        putString("key_meta_uniq_id", metaUniqueId);
    }

    public void setParentUniqueId(String uniqueId) {
        putString("key_parent_uniq_id", uniqueId);
    }

    public void setShouldSjisEncode(boolean s) {
        putBoolean("key_should_sjis_encode", s);
    }

    public void setSize(String type, long size) {
        putLong(String.format("key_size_%s", type), size);
    }

    public void setStartTime(long startTime) {
        putLong("key_start_time", startTime);
    }

    public void setStatus(int status) {
        putInt("key_status", status);
    }

    public void setTarget(String type, boolean checked) {
        putBoolean(String.format("key_is_target_%s", type), checked);
    }

    public void setVcfUniqueId(String uniqueId) {
        putString("key_vcf_uniq_id", uniqueId);
    }

    public boolean shouldSjisEncode() {
        return getBoolean("key_should_sjis_encode", false);
    }

    /**
     * longで保存されている値に対応したintを返す。
     */
    @Override
    public int getInt(String key, int defaultValue) {
        // If the int read throws ClassCastException, as SharedPreferences does when the key holds
        // another type, the value is reread as a long and cast; e.g. a stored 42L returns 42, and
        // a long beyond the int range wraps. Every int getter in this class goes through this
        // override.
        try {
            return super.getInt(key, defaultValue);
        } catch (ClassCastException ex) {
            return (int)getLong(key, defaultValue);
        }
    }

    /**
     * Uses the SharedPreferences editor directly and removes all keys, including the targets and
     * the destination. apply updates memory at once and writes to disk in the background.
     */
    public void clear() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.clear();
        edit.apply();
    }

    /**
     * Reads the current count, 0 if none is stored, and writes it back plus one, so the first call
     * on a type stores 1.
     */
    public void incrementFileLostCount(String type) {
        setFailedFileLostCount(type, getFailedFileLostCount(type) + 1);
    }

    public void incrementNoFileCount(String type) {
        setFailedNoFileCount(type, getFailedNoFileCount(type) + 1);
    }

    public void incrementOtherCount(String type) {
        setFailedOtherCount(type, getFailedOtherCount(type) + 1);
    }

    public int getCount(String type) {
        return getInt(String.format("key_count_%s", type), 0);
    }

    public int getCountProgress(String type) {
        return getInt(String.format("key_count_progress_%s", type), 0);
    }

    /**
     * Returns null until setDestination has been called, and again after clear.
     */
    public String getDestination() {
        return getString("key_destination", null);
    }

    public int getFailedCountProgress(String type) {
        return getInt(String.format("key_failed_count_progress_%s", type), 0);
    }

    public int getFailedFileLostCount(String type) {
        return getInt(String.format("key_failed_file_lost_count_%s", type), 0);
    }

    public int getFailedNoFileCount(String type) {
        return getInt(String.format("key_failed_no_file_count_%s", type), 0);
    }

    public int getFailedOtherCount(String type) {
        return getInt(String.format("key_failed_other_count_%s", type), 0);
    }

    public int getLastStep() {
        return getInt("key_last_step", 0);
    }

    public String getMetaUniqueId() {
        return getString("key_meta_uniq_id", null);
    }

    public String getParentUniqueId() {
        return getString("key_parent_uniq_id", null);
    }

    /**
     * Reads the long directly, so sizes above the int range come back intact.
     */
    public long getSize(String type) {
        return getLong(String.format("key_size_%s", type), 0);
    }

    public int getStatus() {
        return getInt("key_status", 0);
    }

    public String getVcfUniqueId() {
        return getString("key_vcf_uniq_id", null);
    }

}
