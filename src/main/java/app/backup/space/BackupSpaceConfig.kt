package app.backup.space

import android.content.Context

/**
 * A class manages config used when using backup space api.
 *
 */
class BackupSpaceConfig(context: Context) {
    // Shared preference
    private val preferences = context.getSharedPreferences("backup_space_config", Context.MODE_PRIVATE)

    // Key of unique id of service folder
    private val serviceFolderIdKey = "key_service_folder_uniq_id"

    // Key of unique id of device folder
    private val deviceFolderIdKey = "key_device_folder_uniq_id"

    // Key of unique id of item folder
    private val itemFolderIdKeyFormat = "key_item_folder_uniq_id_%s"

    // Key of unique id of item sub folder
    private val itemSubFolderIdKeyFormat = "key_item_sub_folder_uniq_id_%s"

    // Key of meta unique id
    private val metaIdKeyFormat = "key_meta_uniq_id_%s"

    // Key of restored box file
    private val restoredBoxFileKeyFormat = "key_restored_box_file_%s"
}
