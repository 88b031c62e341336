/*
 * Module-internal backup-manifest exception with a protected constructor and no cause.
 */
package jp.co.weltalin.android.ybackup.data.backupmanifest

internal class UnexpectedRemoteError protected constructor() : BackupManifestException()
