/*
 * Holds a device folder's id and name together with a FileItem.
 */
package app.backup6

import app.backup.space.FileItem

data class BackupSummary(
    val deviceFolderUniqId: String,
    val deviceFolderName: String,
    val vcfFileObject: FileItem
)
