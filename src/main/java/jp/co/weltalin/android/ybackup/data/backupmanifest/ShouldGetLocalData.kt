/*
 * Module-internal backup-manifest exception carrying no message or cause.
 */
package jp.co.weltalin.android.ybackup.data.backupmanifest

internal class ShouldGetLocalData : BackupManifestException()
