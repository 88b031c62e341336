/*
 * Sealed root exception; subclasses must share this package and module.
 */
package jp.co.weltalin.android.ybackup.data.backupmanifest

sealed class BackupManifestException : Exception()
