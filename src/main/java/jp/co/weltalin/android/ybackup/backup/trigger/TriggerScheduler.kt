/*
 * Scheduling and backup-start actions that LoginAwareTrigger calls once login is confirmed.
 */
package jp.co.weltalin.android.ybackup.backup.trigger

interface TriggerScheduler {
  fun scheduleWifiTrigger()

  fun startBackupByWifiTrigger()

  fun scheduleTimeElapsedTrigger()

  fun startBackupByTimeElapsedTrigger()
}
