/*
 * Resolves a per-device folder tree in cloud storage and copies the file listings found there into
 * local tables. ManagerFactory builds one ApiClient from the login's access token and reuses it
 * for every manager it makes; it can also find the backup root from fresh account info. backup()
 * first resolves or creates the device folder under rootFolder, then the contacts, image and video
 * folder pairs (a parent and one child each), caching their ids and paths in BackupSpaceConfig
 * preferences. It then imports listings into VcfFileDao, ImageFileDao and VideoFileDao, once per
 * category, guarded by restored flags in the same store. Lookups match a child's getTimeText
 * against a name and use its getName value as the id for later calls. Static helpers take the
 * client and options explicitly, while instance methods pass apiOptions, which stays null until
 * setApiOptions is called.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import app.api.ApiClient;
import app.api.response.FileListResponse;
import app.api.response.ItemMetaResponse;
import app.api.response.RawResponse;
import app.api.response.SearchResponse;
import app.backup.settings.LoginManager;
import app.backup.space.CloudStorageHolder;
import app.backup.space.FileItem;
import app.backup.space.StorageItem;
import app.backup2.GlobalConfig;
import app.boxinfo.CachingBoxInfoSource;
import app.cache.db.ImageFileDao;
import app.cache.db.MediaFileDao;
import app.cache.db.VcfFileDao;
import app.cache.db.VideoFileDao;
import app.model2.BoxUserState;
import app.model3.BackupItem;
import app.storage.PrefsStore;
import api.photo.request.ApiRequest;
import api.photo.request.FileListRequest;
import api.photo.request.PhotoSearchRequest;
import api.photo.request.RenameFileRequest;
import app.util.FileNameSanitizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

public class BackupManager {
    /**
     * Supplied by the caller or ManagerFactory; may be null when the factory could not get an
     * access token.
     */
    private ApiClient client;
    /**
     * Passed unchanged to every instance listing and search. The folder-creating requests call
     * client.send(req) without options, so these settings do not reach them.
     */
    private ApiClient.RequestOptions apiOptions;
    /**
     * Stamped as the sid on every imported record and on every StorageItem that listBackups
     * returns.
     */
    private String userId;
    /**
     * Id of the folder whose children are device folders; findOrCreateDeviceFolder,
     * findDeviceFolder and listBackups list it.
     */
    private String rootFolder;
    /**
     * Every BackupSpaceConfig opens the same "backup_space_config" store, so this instance and the
     * static helpers read and write the same keys.
     */
    private BackupSpaceConfig prefs;

    /**
     * Per-category keys are built by appending the item type to a prefix, so "image" gives
     * "key_item_folder_uniq_id_image"; the types used here are "vcf", "image" and "video".
     */
    private static class BackupSpaceConfig extends PrefsStore {

        private BackupSpaceConfig(Context context) {
            super(context, "backup_space_config");
        }

        /**
         * Also removes the restored flags and cached folder ids, so the next backup() looks up or
         * creates every folder again and re-imports every category.
         */
        public void clearAll() {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.clear();
            editor.apply();
        }

        /**
         * Null until a device folder is found or created; backup() and collectContacts both treat
         * null as "not resolved yet".
         */
        public String getDeviceFolderUniqueId() {
            return getString("key_device_folder_uniq_id", null);
        }

        public void setDeviceFolderUniqueId(String uniqueId) {
            putString("key_device_folder_uniq_id", uniqueId);
        }

        /**
         * findOrCreateDeviceFolder and findDeviceFolder pass deviceName(), so the model-derived
         * name is used until a real folder name has been stored.
         */
        public String getDeviceFolderName(String defaultName) {
            return getString("key_device_folder_name", defaultName);
        }

        public void setDeviceFolderName(String name) {
            putString("key_device_folder_name", name);
        }

        /**
         * Written whenever the device folder is resolved, but no getter for this key exists in
         * this class.
         */
        public void setDeviceFolderPath(String path) {
            putString("key_device_folder_path", path);
        }

        public String getItemFolderUniqueId(String itemType) {
            return getString(String.format("key_item_folder_uniq_id_%s", itemType), null);
        }

        public void setItemFolderUniqueId(String itemType, String uniqueId) {
            putString(String.format("key_item_folder_uniq_id_%s", itemType), uniqueId);
        }

        /**
         * The child folder (Photo, Movie or AddressBook) is tracked apart from its parent;
         * backup() re-ensures a pair when either id is missing.
         */
        public String getItemSubFolderUniqueId(String itemType) {
            return getString(String.format("key_item_sub_folder_uniq_id_%s", itemType), null);
        }

        public void setItemSubFolderUniqueId(String itemType, String uniqueId) {
            putString(String.format("key_item_sub_folder_uniq_id_%s", itemType), uniqueId);
        }

        public void setItemFolderPath(String itemType, String path) {
            putString(String.format("key_item_folder_path_%s", itemType), path);
        }

        public void setItemSubFolderPath(String itemType, String path) {
            putString(String.format("key_item_sub_folder_path_%s", itemType), path);
        }

        /**
         * Meta ids are stored and read only through the static saveMetaId and getMetaId, keyed by
         * the caller's meta type.
         */
        public String getMetaUniqueId(String metaType, String defaultValue) {
            return getString(String.format("key_meta_uniq_id_%s", metaType), defaultValue);
        }

        public void setMetaUniqueId(String metaType, String uniqueId) {
            putString(String.format("key_meta_uniq_id_%s", metaType), uniqueId);
        }

        /**
         * Once true for a category, collectContacts or collectMediaItems returns at once for it
         * until clearPreferences wipes the store.
         */
        public void setRestored(String itemType, boolean restored) {
            putBoolean(String.format("key_restored_box_file_%s", itemType), restored);
        }

        public boolean isRestored(String itemType) {
            return getBoolean(String.format("key_restored_box_file_%s", itemType), false);
        }
    }

    /**
     * Creates the client lazily and keeps it, so createManager and findBackupFolderFromSession
     * share one client. Request options are built only for findBackupFolderFromSession; managers
     * from createManager get none unless setApiOptions is called.
     */
    public static class ManagerFactory {
        private Context context;
        private LoginManager credentials;
        private GlobalConfig settings;
        private CachingBoxInfoSource session;
        private ApiClient client;
        private ApiClient.RequestOptions options;

        public ManagerFactory(Context ctx, LoginManager creds, GlobalConfig cfg, CachingBoxInfoSource src) {
            context = ctx;
            credentials = creds;
            settings = cfg;
            session = src;
        }

        /**
         * A missing token raises an exception that the catch below swallows, so null comes back.
         * Since the caller stores that null in client, the next createManager or
         * findBackupFolderFromSession call tries to build a client again.
         */
        private ApiClient createClient() {
            ApiClient cli = null;
            try {
                String accessToken = credentials.getFreshAccessToken();
                if (accessToken == null) {
                    throw new PSApiClientException(12);
                }
                cli = new ApiClient(accessToken);
                cli.setTokenProvider(credentials.getTokenProvider(), 1);
            } catch (Exception e) {
                // a failed setup leaves the client as far as it was built
            }
            return cli;
        }

        /**
         * 30 000 ms, that is 30 seconds, for each of connect, read and write.
         */
        private ApiClient.RequestOptions createOptions() {
            ApiClient.RequestOptions opts = new ApiClient.RequestOptions();
            opts.setConnectTimeout(30000);
            opts.setReadTimeout(30000);
            opts.setWriteTimeout(30000);
            return opts;
        }

        /**
         * The sid comes from GlobalConfig and root becomes the manager's rootFolder; the returned
         * manager has no request options yet.
         */
        public BackupManager createManager(String root) {
            if (client == null) {
                client = createClient();
            }
            return new BackupManager(context, client, settings.getSid(), root);
        }

        /**
         * Cached account info is invalidated first, so the storage root comes from a fresh fetch.
         * Only a ServiceUser has a storage root; any other state yields null, as does a missing
         * backup folder, since this path never creates folders.
         */
        public String findBackupFolderFromSession() throws BoxException, BoxInfoException {
            if (client == null) {
                client = createClient();
            }
            if (options == null) {
                options = createOptions();
            }
            session.invalidateAccountInfo();
            BoxUserState info = session.getAccountInfo();
            if (info instanceof BoxUserState.ServiceUser) {
                return findBackupFolderIfExists(
                        ((BoxUserState.ServiceUser) info).getStorage().getRootUniqid(), client, options);
            }
            return null;
        }
    }

    /**
     * Works without a manager, as it only needs a Context to open the shared store.
     */
    public static String getMetaId(Context context, String metaType, String defaultValue) {
        return new BackupSpaceConfig(context).getMetaUniqueId(metaType, defaultValue);
    }

    /**
     * Returns the getName value of the first child whose getTimeText equals name exactly, or null
     * when there is no match.
     */
    private String findItemId(String name, String parentId) throws BoxException {
        BackupItem item = findItem(name, parentId);
        return item != null ? item.getName() : null;
    }

    public BackupManager(Context context, ApiClient cli, String sid, String root) {
        client = cli;
        userId = sid;
        rootFolder = root;
        prefs = new BackupSpaceConfig(context);
    }

    /**
     * Build.MODEL with characters illegal in file names replaced by "_"; this is the default
     * device folder name and the prefix used to match existing folders.
     */
    public static String deviceName() {
        return FileNameSanitizer.replaceIllegalChars(Build.MODEL, "_");
    }

    /**
     * Only a BoxException with isBce() true and error key FILE_NOT_FOUND becomes null; any other
     * BoxException is rethrown unchanged.
     */
    public static String findBackupFolderIfExists(String parentId, ApiClient client,
                                                  ApiClient.RequestOptions options) throws BoxException {
        try {
            return findBackupFolder(parentId, client, options, false);
        } catch (BoxException e) {
            if (e.isBce() && "FILE_NOT_FOUND".equals(e.getErrorKey())) {
                return null;
            }
            throw e;
        }
    }

    private BackupItem findVcfFile(String parentId) throws BoxException {
        return searchVcfFile(buildVcfSearchRequest(parentId));
    }

    /**
     * Throws on any status other than 200, then returns the first item whose getTimeText ends with
     * ".vcf". The order comes from the request's modifiedtime sort, and null is returned when no
     * item matches.
     */
    private BackupItem searchVcfFile(PhotoSearchRequest request) throws BoxException {
        try {
            ApiRequest req = request;
            FileListResponse resp = new FileListResponse(client.send(req, apiOptions));
            if (resp.getStatusCode() != 200) {
                throw new BoxException(resp);
            }
            for (BackupItem item : resp.getItems()) {
                if (item.getTimeText().endsWith(".vcf")) {
                    return item;
                }
            }
            return null;
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Walks two levels below parentId: the service folder must already exist, or code 4 is thrown;
     * the backup folder beneath it is found, or created when createIfNotExists is true. The id
     * returned is the found folder's getName value or the created folder's getUniqId.
     */
    private static String findBackupFolder(String parentId, ApiClient client,
                                           ApiClient.RequestOptions options,
                                           boolean createIfNotExists) throws BoxException {
        String folderId = null;
        BackupItem cloudBackup = findItemByName("連携サービス", parentId, client, options);
        // A match with a null getName value is treated the same as no match, because it could not
        // serve as a parent id.
        if (cloudBackup == null || cloudBackup.getName() == null) {
            throw new BoxException(new PSApiClientException(4, "連携サービス NOT FOUND"));
        }
        BackupItem backupRoot = findItemByName("Yahoo!バックアップ", cloudBackup.getName(), client,
                options);
        if (backupRoot == null) {
            if (createIfNotExists) {
                folderId = createFolder("Yahoo!バックアップ", cloudBackup.getName(), client,
                        options).getUniqId();
            }
        } else {
            folderId = backupRoot.getName();
        }
        // Reached when the backup folder is missing and createIfNotExists is false.
        if (folderId == null) {
            throw new BoxException(new PSApiClientException(4, "Yahoo!バックアップ NOT FOUND"));
        }
        return folderId;
    }

    public static String findOrCreateBackupFolder(String parentId, ApiClient client,
                                                  ApiClient.RequestOptions options) throws BoxException {
        return findBackupFolder(parentId, client, options, true);
    }

    /**
     * Lists the category's parent folder from prefs, then lists each child folder and writes one
     * record per file into dao. The flag is set only after every folder is processed, so an
     * exception part-way leaves it false and the next backup() walks the whole tree again.
     */
    private void collectMediaItems(String category, MediaFileDao dao) throws BoxException {
        if (prefs.isRestored(category)) {
            return;
        }
        SearchResponse refFolders = listFolder(getItemFolderUniqId(category));
        if (refFolders.getStatusCode() != 200) {
            throw new BoxException(refFolders);
        }
        // An empty parent folder counts as fully imported, so it is not listed again on later
        // runs.
        if (refFolders.getReturnedResults() == 0) {
            prefs.setRestored(category, true);
            return;
        }
        Iterator<?> it = refFolders.getItems().iterator();
        while (it.hasNext()) {
            BackupItem folder = (BackupItem) it.next();
            SearchResponse files = listFolder(folder.getName());
            if (files != null && files.getStatusCode() != 200) {
                throw new BoxException(files);
            }
            if (files != null && files.getReturnedResults() != 0) {
                Iterator<?> itf = files.getItems().iterator();
                while (itf.hasNext()) {
                    BackupItem item = (BackupItem) itf.next();
                    // A file without a date is stored with modified time 0.
                    long timestamp = item.getDate() != null ? item.getDate().getTime() : 0L;
                    long length = 0L;
                    String title = null;
                    // Without a detail block the size stays 0 and the digest null.
                    BackupItem.Detail detail = item.getDetail();
                    if (detail != null) {
                        length = detail.getLength();
                        title = detail.getTitle();
                    }
                    MediaFileDao.MediaFileRecord entry = new MediaFileDao.MediaFileRecord();
                    entry.setSize(length);
                    entry.setSid(userId);
                    entry.setUniqId(item.getName());
                    // The path column gets the item's getTimeText value and the digest gets the
                    // detail title.
                    entry.setPath(item.getTimeText());
                    entry.setModifiedTime(timestamp);
                    // Every imported record gets status 12 and screening flag 0, the same values
                    // collectContacts writes.
                    entry.setStatus(12);
                    entry.setDigest(title);
                    entry.setScreeningFlag(0);
                    dao.replace(entry);
                }
            }
        }
        prefs.setRestored(category, true);
    }

    /**
     * Imports at most one contacts file, found by searching the device folder itself for a child
     * starting with "addressbook" and ending in ".vcf".
     */
    private void collectContacts() throws BoxException {
        if (prefs.isRestored("vcf")) {
            return;
        }
        VcfFileDao vcfDao = new VcfFileDao();
        // Any existing local contacts record is enough to mark the category restored without
        // touching the network.
        if (vcfDao.findLatest() != null) {
            prefs.setRestored("vcf", true);
            return;
        }
        String contactsFolderId = prefs.getDeviceFolderUniqueId();
        // Returns without setting the flag, so the import is tried again once a device folder id
        // has been stored.
        if (contactsFolderId == null) {
            return;
        }
        BackupItem vcfItem = findVcfFile(contactsFolderId);
        if (vcfItem != null) {
            long timestamp = vcfItem.getDate() != null ? vcfItem.getDate().getTime() : 0L;
            long length = 0L;
            String title = null;
            BackupItem.Detail detail = vcfItem.getDetail();
            if (detail != null) {
                length = detail.getLength();
                title = detail.getTitle();
            }
            // A VcfFileEntry is assigned to a MediaFileRecord variable, so the same setters as in
            // collectMediaItems fill it.
            MediaFileDao.MediaFileRecord entry = new VcfFileDao.VcfFileEntry();
            entry.setSize(length);
            entry.setSid(userId);
            entry.setUniqId(vcfItem.getName());
            entry.setPath(vcfItem.getTimeText());
            entry.setModifiedTime(timestamp);
            entry.setStatus(12);
            entry.setDigest(title);
            entry.setScreeningFlag(0);
            vcfDao.replace(entry);
        }
        // Set even when no .vcf file was found, so an empty device folder is not searched again.
        prefs.setRestored("vcf", true);
    }

    public static void saveMetaId(Context context, String metaType, String uniqueId) {
        new BackupSpaceConfig(context).setMetaUniqueId(metaType, uniqueId);
    }

    public static void clearPreferences(Context context) {
        new BackupSpaceConfig(context).clearAll();
    }

    /**
     * Reuses the first child of rootFolder whose name starts with the stored or model-derived
     * name, so "Pixel" also matches "Pixel_2". Otherwise it creates a folder with that name.
     * Either way the id, name and path go into prefs, and the id is returned.
     */
    private String findOrCreateDeviceFolder() throws BoxException {
        String deviceName = prefs.getDeviceFolderName(deviceName());
        BackupItem folder = null;
        boolean found = false;
        SearchResponse search = listFolder(rootFolder);
        if (search.getStatusCode() != 200) {
            throw new BoxException(search);
        }
        if (search.getReturnedResults() > 0) {
            Iterator<?> it = search.getItems().iterator();
            while (it.hasNext()) {
                BackupItem entry = (BackupItem) it.next();
                if (entry.getTimeText() != null && entry.getTimeText().startsWith(deviceName)) {
                    found = true;
                    folder = entry;
                    break;
                }
            }
        }
        // found is set only together with folder, so folder is non-null here.
        if (found) {
            String fullPath = folder.getFileType();
            // For "/backup/Pixel_7" the last slash is at index 7, so nameStart is 8 and "Pixel_7"
            // is stored. With no slash nameStart is 0, and with a trailing slash nameStart equals
            // the length; in both cases the stored name is left as it was.
            int nameStart = fullPath.lastIndexOf("/") + 1;
            prefs.setDeviceFolderUniqueId(folder.getName());
            if (nameStart > 0 && fullPath.length() > nameStart) {
                prefs.setDeviceFolderName(fullPath.substring(nameStart));
            }
            prefs.setDeviceFolderPath(fullPath);
            return folder.getName();
        }
        try {
            // Builds the request that creates a child named deviceName under rootFolder; only
            // status 201 counts as success here.
            RenameFileRequest req = CloudStorageHolder.createCopyRequest(rootFolder, deviceName);
            req.setRename(false);
            req.setAppVersion("2.8.14");
            RawResponse resp = client.send(req);
            ItemMetaResponse meta = new ItemMetaResponse(resp);
            if (meta.getStatusCode() != 201) {
                throw new BoxException(meta);
            }
            String fullPath = meta.getPath();
            int nameStart = fullPath.lastIndexOf("/") + 1;
            prefs.setDeviceFolderUniqueId(meta.getUniqId());
            if (nameStart > 0 && fullPath.length() > nameStart) {
                prefs.setDeviceFolderName(fullPath.substring(nameStart));
            }
            prefs.setDeviceFolderPath(fullPath);
            return meta.getUniqId();
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Ensures the Photos/Photo pair under parentId and returns the Photo folder's id. When Photos
     * exists, its id is stored before createPhotoFolder runs, because that method reads the parent
     * id back from prefs. When it is missing, both folders are created and all four keys are
     * written only after both requests return 201.
     */
    private String ensureImageFolder(String parentId) throws BoxException {
        try {
            BackupItem photosDir = findItem("Photos", parentId);
            if (photosDir != null) {
                prefs.setItemFolderUniqueId("image", photosDir.getName());
                prefs.setItemFolderPath("image", photosDir.getFileType());
                BackupItem photoDir = findItem("Photo", photosDir.getName());
                if (photoDir == null) {
                    ItemMetaResponse resp = createPhotoFolder();
                    if (resp.getStatusCode() != 201) {
                        throw new BoxException(resp);
                    }
                    return resp.getUniqId();
                } else {
                    prefs.setItemSubFolderUniqueId("image", photoDir.getName());
                    prefs.setItemSubFolderPath("image", photoDir.getFileType());
                    return photoDir.getName();
                }
            } else {
                ApiRequest req = CloudStorageHolder.createCopyRequest(parentId, "Photos");
                req.setAppVersion("2.8.14");
                ItemMetaResponse resp = new ItemMetaResponse(client.send(req));
                if (resp.getStatusCode() != 201) {
                    throw new BoxException(resp);
                }
                // The child is created under the id the server just returned for the parent, so
                // the two requests have to run in this order.
                ApiRequest req2 = CloudStorageHolder.createCopyRequest(resp.getUniqId(), "Photo");
                req2.setAppVersion("2.8.14");
                ItemMetaResponse resp2 = new ItemMetaResponse(client.send(req2));
                if (resp2.getStatusCode() != 201) {
                    throw new BoxException(resp2);
                }
                prefs.setItemFolderUniqueId("image", resp.getUniqId());
                prefs.setItemFolderPath("image", resp.getPath());
                prefs.setItemSubFolderUniqueId("image", resp2.getUniqId());
                prefs.setItemSubFolderPath("image", resp2.getPath());
                return resp2.getUniqId();
            }
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Static so findBackupFolder can use it without an instance. It sends with the given options
     * and a retry argument of 1 (listings use 3), and throws unless the status is 201.
     */
    private static ItemMetaResponse createFolder(String name, String parentId, ApiClient client,
                                                 ApiClient.RequestOptions options) throws BoxException {
        try {
            RenameFileRequest req = CloudStorageHolder.createCopyRequest(parentId, name);
            req.setRename(false);
            req.setAppVersion("2.8.14");
            RawResponse resp = client.sendWithRetries(req, options, 1);
            ItemMetaResponse meta = new ItemMetaResponse(resp);
            if (meta.getStatusCode() != 201) {
                throw new BoxException(meta);
            }
            return meta;
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Creates the AddressBook child under the vcf parent id read from prefs. The child's id and
     * path are stored only on 201, and the response is returned whatever its status, so callers
     * check it themselves.
     */
    private ItemMetaResponse createContactsFolder() throws BoxException {
        try {
            RenameFileRequest req = CloudStorageHolder.createCopyRequest(
                    prefs.getItemFolderUniqueId("vcf"), "AddressBook");
            req.setRename(true);
            req.setAppVersion("2.8.14");
            ItemMetaResponse meta = new ItemMetaResponse(client.send(req));
            if (meta.getStatusCode() == 201) {
                prefs.setItemSubFolderUniqueId("vcf", meta.getUniqId());
                prefs.setItemSubFolderPath("vcf", meta.getPath());
            }
            return meta;
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Lists every child sorted by modified time; the type filter "2" is added only when
     * filterFolders is true, which only listBackups asks for.
     */
    private static FileListRequest buildListRequest(String folderId, boolean filterFolders) {
        FileListRequest req = CloudStorageHolder.createFolderRequest(folderId);
        req.setAppVersion("2.8.14");
        req.setIncludeAll(true);
        req.setSortOrder(true, "modifiedtime");
        if (filterFolders) {
            req.setType("2");
        }
        return req;
    }

    /**
     * Matches children whose name starts with "addressbook"; findVcfFile and getVcfFileId use this
     * one.
     */
    private PhotoSearchRequest buildVcfSearchRequest(String folderId) {
        PhotoSearchRequest req = CloudStorageHolder.createListRequest(folderId);
        req.setAppVersion("2.8.14");
        req.setStartWith("addressbook");
        req.setType(1);
        req.setSortOrder(true, "modifiedtime");
        return req;
    }

    /**
     * Uses a ".vcf" query instead of a name prefix; only getContactsBackup uses it.
     */
    private PhotoSearchRequest buildVcfFileRequest(String folderId) {
        PhotoSearchRequest req = CloudStorageHolder.createListRequest(folderId);
        req.setAppVersion("2.8.14");
        req.setQuery(".vcf");
        req.setType(1);
        req.setSortOrder(true, "modifiedtime");
        return req;
    }

    /**
     * Same steps as ensureImageFolder for the AddressBooks/AddressBook pair, with keys stored
     * under "vcf".
     */
    private String ensureContactsFolder(String parentId) throws BoxException {
        try {
            BackupItem addressBooksDir = findItem("AddressBooks", parentId);
            if (addressBooksDir != null) {
                prefs.setItemFolderUniqueId("vcf", addressBooksDir.getName());
                prefs.setItemFolderPath("vcf", addressBooksDir.getFileType());
                BackupItem addressBookDir = findItem("AddressBook", addressBooksDir.getName());
                if (addressBookDir == null) {
                    ItemMetaResponse resp = createContactsFolder();
                    if (resp.getStatusCode() != 201) {
                        throw new BoxException(resp);
                    }
                    return resp.getUniqId();
                } else {
                    prefs.setItemSubFolderUniqueId("vcf", addressBookDir.getName());
                    prefs.setItemSubFolderPath("vcf", addressBookDir.getFileType());
                    return addressBookDir.getName();
                }
            } else {
                ApiRequest req = CloudStorageHolder.createCopyRequest(parentId, "AddressBooks");
                req.setAppVersion("2.8.14");
                ItemMetaResponse resp = new ItemMetaResponse(client.send(req));
                if (resp.getStatusCode() != 201) {
                    throw new BoxException(resp);
                }
                ApiRequest req2 = CloudStorageHolder.createCopyRequest(
                        resp.getUniqId(), "AddressBook");
                req2.setAppVersion("2.8.14");
                ItemMetaResponse resp2 = new ItemMetaResponse(client.send(req2));
                if (resp2.getStatusCode() != 201) {
                    throw new BoxException(resp2);
                }
                prefs.setItemFolderUniqueId("vcf", resp.getUniqId());
                prefs.setItemFolderPath("vcf", resp.getPath());
                prefs.setItemSubFolderUniqueId("vcf", resp2.getUniqId());
                prefs.setItemSubFolderPath("vcf", resp2.getPath());
                return resp2.getUniqId();
            }
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Same steps as ensureImageFolder for the Movies/Movie pair, with keys stored under "video".
     */
    private String ensureVideosFolder(String parentId) throws BoxException {
        try {
            BackupItem moviesDir = findItem("Movies", parentId);
            if (moviesDir != null) {
                prefs.setItemFolderUniqueId("video", moviesDir.getName());
                prefs.setItemFolderPath("video", moviesDir.getFileType());
                BackupItem movieDir = findItem("Movie", moviesDir.getName());
                if (movieDir == null) {
                    ItemMetaResponse resp = createVideoFolder();
                    if (resp.getStatusCode() != 201) {
                        throw new BoxException(resp);
                    }
                    return resp.getUniqId();
                } else {
                    prefs.setItemSubFolderUniqueId("video", movieDir.getName());
                    prefs.setItemSubFolderPath("video", movieDir.getFileType());
                    return movieDir.getName();
                }
            } else {
                ApiRequest req = CloudStorageHolder.createCopyRequest(parentId, "Movies");
                req.setAppVersion("2.8.14");
                ItemMetaResponse resp = new ItemMetaResponse(client.send(req));
                if (resp.getStatusCode() != 201) {
                    throw new BoxException(resp);
                }
                ApiRequest req2 = CloudStorageHolder.createCopyRequest(
                        resp.getUniqId(), "Movie");
                req2.setAppVersion("2.8.14");
                ItemMetaResponse resp2 = new ItemMetaResponse(client.send(req2));
                if (resp2.getStatusCode() != 201) {
                    throw new BoxException(resp2);
                }
                prefs.setItemFolderUniqueId("video", resp.getUniqId());
                prefs.setItemFolderPath("video", resp.getPath());
                prefs.setItemSubFolderUniqueId("video", resp2.getUniqId());
                prefs.setItemSubFolderPath("video", resp2.getPath());
                return resp2.getUniqId();
            }
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Compares names exactly with TextUtils.equals, which also accepts nulls, and returns the
     * first child that matches. A status other than 200 throws; zero results or no match give
     * null.
     */
    private static BackupItem findItemByName(String name, String parentId, ApiClient client,
                                             ApiClient.RequestOptions options) throws BoxException {
        SearchResponse search = listFolderChildren(parentId, client, options);
        if (search == null) {
            return null;
        }
        if (search.getStatusCode() != 200) {
            throw new BoxException(search);
        }
        if (search.getReturnedResults() == 0) {
            return null;
        }
        for (Object obj : search.getItems()) {
            BackupItem item = (BackupItem) obj;
            if (TextUtils.equals(name, item.getTimeText())) {
                return item;
            }
        }
        return null;
    }

    private static SearchResponse listFolderChildren(String folderId, ApiClient client,
                                                     ApiClient.RequestOptions options) throws BoxException {
        return executeListRequest(buildListRequest(folderId, false), client, options);
    }

    /**
     * Every listing is sent with a retry argument of 3, and client errors are wrapped in
     * BoxException.
     */
    private static SearchResponse executeListRequest(FileListRequest req, ApiClient client,
                                                     ApiClient.RequestOptions options) throws BoxException {
        try {
            ApiRequest apiReq = req;
            return new SearchResponse(client.sendWithRetries(apiReq, options, 3));
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Uses the same prefix match as findOrCreateDeviceFolder but writes nothing to prefs and never
     * creates a folder; returns null when nothing matches.
     */
    private BackupItem findDeviceFolder() throws BoxException {
        String deviceName = prefs.getDeviceFolderName(deviceName());
        BackupItem folder = null;
        SearchResponse search = listFolder(rootFolder);
        if (search.getStatusCode() != 200) {
            throw new BoxException(search);
        }
        if (search.getReturnedResults() > 0) {
            Iterator<?> it = search.getItems().iterator();
            while (it.hasNext()) {
                BackupItem entry = (BackupItem) it.next();
                if (entry.getTimeText() != null && entry.getTimeText().startsWith(deviceName)) {
                    folder = entry;
                    break;
                }
            }
        }
        return folder;
    }

    public static String getDeviceFolderId(Context context) {
        return new BackupSpaceConfig(context).getDeviceFolderUniqueId();
    }

    /**
     * Id of the child named exactly "summary.meta" in folderId, or null.
     */
    public String getSummaryMeta(String folderId) throws BoxException {
        return findItemId("summary.meta", folderId);
    }

    public String getItemSubFolderId(String category) {
        return prefs.getItemSubFolderUniqueId(category);
    }

    /**
     * Returns null when no ".vcf" match exists or the match has no detail block; otherwise the
     * FileItem carries the id, name, path, date in milliseconds, userId, size and title.
     */
    public FileItem getContactsBackup(String folderId) throws BoxException {
        BackupItem item = searchVcfFile(buildVcfFileRequest(folderId));
        if (item == null) {
            return null;
        }
        BackupItem.Detail detail = item.getDetail();
        if (detail == null) {
            return null;
        }
        return new FileItem(item.getName(), item.getTimeText(), item.getFileType(),
                item.getDate().getTime(), userId, detail.getLength(), detail.getTitle());
    }

    /**
     * Uses the "addressbook" prefix search, unlike getContactsBackup, so the two can pick
     * different files in the same folder.
     */
    public String getVcfFileId(String folderId) throws BoxException {
        BackupItem vcfItem = findVcfFile(folderId);
        if (vcfItem == null) {
            return null;
        }
        return vcfItem.getName();
    }

    public void setApiOptions(ApiClient.RequestOptions options) {
        apiOptions = options;
    }

    /**
     * A stored device folder id is used as it is, with no remote check. Each folder pair is
     * re-ensured when either of its ids is missing from prefs. The three imports then run in
     * order, each skipped once its restored flag is set.
     */
    public void backup() throws BoxException {
        String deviceFolderId = prefs.getDeviceFolderUniqueId();
        if (deviceFolderId == null) {
            deviceFolderId = findOrCreateDeviceFolder();
        }
        // The return values of the ensure methods are dropped; they matter only for the prefs they
        // write.
        if (deviceFolderId != null) {
            String folderId = getItemFolderUniqId("vcf");
            String subFolderId = getItemSubFolderUniqId("vcf");
            if (folderId == null || subFolderId == null) {
                ensureContactsFolder(deviceFolderId);
            }
            folderId = getItemFolderUniqId("image");
            subFolderId = getItemSubFolderUniqId("image");
            if (folderId == null || subFolderId == null) {
                ensureImageFolder(deviceFolderId);
            }
            folderId = getItemFolderUniqId("video");
            subFolderId = getItemSubFolderUniqId("video");
            if (folderId == null || subFolderId == null) {
                ensureVideosFolder(deviceFolderId);
            }
        }
        collectContacts();
        collectMediaItems("image", new ImageFileDao());
        collectMediaItems("video", new VideoFileDao());
    }

    /**
     * Creates only the child folder, under the parent id already stored for that type; an unknown
     * type returns null without any request.
     */
    public ItemMetaResponse ensureFolder(String folderType) throws BoxException {
        ItemMetaResponse meta = null;
        if ("vcf".equals(folderType)) {
            meta = createContactsFolder();
        } else if ("image".equals(folderType)) {
            meta = createPhotoFolder();
        } else if ("video".equals(folderType)) {
            meta = createVideoFolder();
        }
        return meta;
    }

    /**
     * Needs the "image" parent id in prefs, which ensureImageFolder stores first; the sub-folder
     * keys are updated only on status 201.
     */
    public ItemMetaResponse createPhotoFolder() throws BoxException {
        try {
            RenameFileRequest req = CloudStorageHolder.createCopyRequest(
                    prefs.getItemFolderUniqueId("image"), "Photo");
            req.setRename(true);
            req.setAppVersion("2.8.14");
            ItemMetaResponse meta = new ItemMetaResponse(client.send(req));
            if (meta.getStatusCode() == 201) {
                prefs.setItemSubFolderUniqueId("image", meta.getUniqId());
                prefs.setItemSubFolderPath("image", meta.getPath());
            }
            return meta;
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    /**
     * Needs the "video" parent id in prefs, which ensureVideosFolder stores first; the sub-folder
     * keys are updated only on status 201.
     */
    public ItemMetaResponse createVideoFolder() throws BoxException {
        try {
            RenameFileRequest req = CloudStorageHolder.createCopyRequest(
                    prefs.getItemFolderUniqueId("video"), "Movie");
            req.setRename(true);
            req.setAppVersion("2.8.14");
            ItemMetaResponse meta = new ItemMetaResponse(client.send(req));
            if (meta.getStatusCode() == 201) {
                prefs.setItemSubFolderUniqueId("video", meta.getUniqId());
                prefs.setItemSubFolderPath("video", meta.getPath());
            }
            return meta;
        } catch (PSApiClientException e) {
            throw new BoxException(e);
        }
    }

    public BackupItem findItem(String name, String parentId) throws BoxException {
        return findItemByName(name, parentId, client, apiOptions);
    }

    public SearchResponse listFolder(String folderId) throws BoxException {
        return listFolderChildren(folderId, client, apiOptions);
    }

    /**
     * Lists rootFolder with the type filter and maps each child to a StorageItem of id, name,
     * path, date in milliseconds and userId. The list comes back empty when the server reports
     * zero results or no item list.
     */
    public List<StorageItem> listBackups() throws BoxException {
        SearchResponse search = executeListRequest(buildListRequest(rootFolder, true), client, apiOptions);
        if (search.getStatusCode() != 200) {
            throw new BoxException(search);
        }
        List<StorageItem> backups = new ArrayList<>();
        List<?> items = search.getItems();
        if (search.getReturnedResults() != 0 && items != null) {
            Iterator<?> it = items.iterator();
            while (it.hasNext()) {
                BackupItem item = (BackupItem) it.next();
                backups.add(new StorageItem(item.getName(), item.getTimeText(),
                        item.getFileType(), item.getDate().getTime(), userId));
            }
        }
        return backups;
    }

    public String getCategoriesMetaId(String folderId) throws BoxException {
        return findItemId("categories.meta", folderId);
    }

    /**
     * Reads the cached id only, while findDeviceFolderId below asks the server.
     */
    public String getStoredDeviceFolderId() {
        return prefs.getDeviceFolderUniqueId();
    }

    public String findDeviceFolderId() throws BoxException {
        BackupItem folder = findDeviceFolder();
        return folder != null ? folder.getName() : null;
    }

    public String getItemFolderUniqId(String category) {
        return prefs.getItemFolderUniqueId(category);
    }

    public String getItemSubFolderUniqId(String category) {
        return prefs.getItemSubFolderUniqueId(category);
    }
}
