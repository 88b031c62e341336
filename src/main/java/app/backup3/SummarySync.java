/*
 * Rebuilds a local cache of per-device backup summaries from remote storage and returns it.
 * loadSummaries first reads the cache database. Unless only the cache is wanted, it resolves a
 * session token and account ids, lists the backup folders under the root, downloads each
 * summary.meta archive, parses its summary.tsv into one item per device, and adds invalid
 * placeholder rows for folders without a summary. The table is wiped before the rebuild, and the
 * database, not the in-memory list, is what the method returns when it can be read. A synchronized
 * cancel flag, set from another thread through setCancelled, is checked between inserts and makes
 * the call return an empty list.
 */
package app.backup3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import app.api.ApiClient;
import app.api.response.FileListResponse;
import app.api.response.SearchResponse;
import app.backup.BackupManager;
import app.backup.model.BackupItem;
import app.backup.space.CloudStorageHolder;
import app.backup2.GlobalConfig;
import app.backup2.TsvReader;
import app.boxinfo.CachingBoxInfoSource;
import app.cache.db.CacheFileDao;
import app.core.ComponentFactory;
import app.database.BackupCacheDatabase;
import app.login4.LoginSession;
import app.model2.BoxUserState;
import app.io.IoUtils;
import app.util.Result;
import app.util.ZipUtils;

import api.photo.request.FileListRequest;
import api.photo.request.PhotoSearchRequest;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

@Deprecated
public class SummarySync {
    private static final String TAG = "c";
    private final Context context;
    /**
     * Guarded by this object's monitor through the two synchronized accessors; it stays true until
     * setCancelled(false), so every later run also ends early.
     */
    private boolean cancelled;

    public SummarySync(Context context) {
        this.context = context;
    }

    /**
     * Empties the whole cache table; used on each early exit where the remote side has nothing to
     * show, so old rows do not outlive it.
     */
    private void resetState() {
        new CacheFileDao(BackupCacheDatabase.getInstance()).resetTable();
    }


    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern
     * expects a numeric zone offset such as +0900 after the seconds; text in another form throws
     * ParseException.
     */
    private ThreadLocal<SimpleDateFormat> createDateFormat() {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            @SuppressLint("SimpleDateFormat")
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            }
        };
    }

    private List<BackupItem> emptyList() {
        return new ArrayList<>();
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * count caps the number of folders listed, and 0 or less means 20. includeAll also returns
     * invalid rows for folders without a summary, and cacheOnly skips the network entirely.
     * Returns a failure when no token or display name is available, when account info cannot be
     * read, or when a listing call fails; a failed download or unreadable summary skips just that
     * summary.
     */
    public final Result<List<BackupItem>> loadSummaries(int count, boolean includeAll, boolean cacheOnly) {
        int resultCount;
        if (count <= 0)
            resultCount = 20;
        else
            resultCount = count;
        ThreadLocal<SimpleDateFormat> dateFormat = createDateFormat();
        BackupCacheDatabase databaseInstance = BackupCacheDatabase.getInstance();
        CacheFileDao cacheFileDao = new CacheFileDao(databaseInstance);
        List<BackupItem> finalList;
        if (includeAll) {
            finalList = cacheFileDao.findAll();
        } else {
            finalList = cacheFileDao.findByValidity(true);
        }
        // Returns the cached rows as they are; successOrNull is used because the code treats the
        // DAO result as possibly null.
        if (cacheOnly)
            return Result.successOrNull(finalList);
        // Cached items keyed by device name. Each device seen remotely is removed from this map,
        // so what is left at the end are cached devices no longer found remotely, whose rows get
        // deleted.
        HashMap<String, BackupItem> infoMap = new HashMap<>();
        if (finalList != null) {
            for (BackupItem item : finalList) {
                infoMap.put(item.getDeviceName(), item);
            }
        }
        List<BackupItem> arrayList = new ArrayList<>();
        String accessToken = null;

        String displayNameOrId;
        try {
            accessToken = LoginSession.getFreshAccessToken(this.context);
            displayNameOrId = LoginSession.getOrFetchDisplayName(this.context);
        } catch (Exception e) {
            displayNameOrId = null;
        }
        if (accessToken == null || displayNameOrId == null) {
            return Result.failure(new BoxObjectException(14));
        }
        ApiClient apiClient = new ApiClient(accessToken);
        // Registers AccessTokenProvider, which refreshes the login and supplies a new token when
        // the client asks for one.
        apiClient.setTokenProvider(new AccessTokenProvider(this.context), 1);
        ApiClient.RequestOptions requestOptions2 = new ApiClient.RequestOptions();
        requestOptions2.setConnectTimeout(30000);
        requestOptions2.setReadTimeout(30000);
        requestOptions2.setWriteTimeout(30000);
        // Backup folders found remotely. Entries that get a parsed summary are removed later, and
        // the rest become placeholder rows.
        HashMap<String, FileInfo> infos = new HashMap<>();
        String sid;
        List<app.model3.BackupItem> items;
        try {
            GlobalConfig config = GlobalConfig.peekInstance();
            sid = config.getSid();
            String rootFolderUniqId = config.getRootFolderUniqId();
            // When the stored config lacks the sid or the root folder id, the account info is
            // invalidated and fetched again; only a ServiceUser account supplies them, and any
            // other state leaves them null.
            if (sid == null || rootFolderUniqId == null) {
                try {
                    CachingBoxInfoSource boxInfoSource = ComponentFactory.createMediaInfoReader(this.context);
                    boxInfoSource.invalidateAccountInfo();
                    BoxUserState accountState = boxInfoSource.getAccountInfo();
                    if (accountState instanceof BoxUserState.ServiceUser) {
                        BoxUserState.ServiceUser serviceUser = (BoxUserState.ServiceUser) accountState;
                        sid = serviceUser.boxKeyFor(displayNameOrId);
                        rootFolderUniqId = BackupManager.findBackupFolderIfExists(serviceUser.getStorage().getRootUniqid(), apiClient, requestOptions2);
                    }
                } catch (BoxInfoException | BoxException e) {
                    return Result.failure(e);
                }
                // Without both ids there is nothing remote to read, so the cache is cleared and an
                // empty success is returned.
                if (sid == null || rootFolderUniqId == null) {
                    resetState();
                    return Result.success(emptyList());
                }
            }
            FileListRequest folderRequest = CloudStorageHolder.createFolderRequest(rootFolderUniqId);
            folderRequest.setResultCount(resultCount);
            folderRequest.setAppVersion("2.8.14");
            SearchResponse searchResponse = new SearchResponse(apiClient.send(folderRequest));
            // An empty folder listing clears the cache; arrayList is still empty at this point, so
            // the result is an empty list.
            if (searchResponse.getReturnedResults() == 0) {
                resetState();
                return Result.success(arrayList);
            }
            Iterator<app.model3.BackupItem> it = searchResponse.getItems().iterator();
            while (it.hasNext()) {
                app.model3.BackupItem folder = it.next();
                FileInfo fileInfo = new FileInfo();
                fileInfo.setId(folder.getName());
                try {
                    // A folder whose date does not parse keeps modifiedTime 0 but is still
                    // recorded.
                    fileInfo.setModifiedTime(dateFormat.get().parse(folder.getDateText()).getTime());
                } catch (ParseException e) {
                    Log.w(TAG, "fail to parse ModifiedTime", e);
                }
                // Keyed by the folder's time text; the later steps compare this key with device
                // names and store it as one.
                infos.put(folder.getTimeText(), fileInfo);
            }
            // Searches the root for up to 400 summary.meta objects, starting from index 1.
            PhotoSearchRequest searchRequest = CloudStorageHolder.createListRequest(rootFolderUniqId);
            searchRequest.setQuery("summary.meta");
            searchRequest.setStartIndex(1);
            searchRequest.setResultCount(400);
            searchRequest.setAppVersion("2.8.14");
            searchRequest.setType(1);
            FileListResponse listResponse = new FileListResponse(apiClient.send(searchRequest));
            // With includeAll the run goes on even without summaries, so every folder can still
            // appear as a placeholder row.
            if (listResponse.getTotalReturned() == 0 && !includeAll) {
                resetState();
                return Result.success(emptyList());
            }
            items = listResponse.getItems();
        } catch (PSApiClientException e) {
            return Result.failure(e);
        }
        // From here the table is rebuilt from scratch; a cancellation below returns early with the
        // table only partly refilled.
        cacheFileDao.resetTable();
        if (items != null) {
            Context ctx = this.context;
            CloudStorageHolder storage = ComponentFactory.createAuthorizedClient(ctx, ComponentFactory.createTokenProvider(ctx));
            Iterator<app.model3.BackupItem> objectIterator = items.iterator();
            while (objectIterator.hasNext()) {
                app.model3.BackupItem summaryObject = objectIterator.next();
                String fileId = summaryObject.getName();
                // Every summary reuses the same fixed archive path in the app's files directory.
                File zipFile = new File(this.context.getFilesDir(), "summary.zip");
                try {
                    storage.downloadObject(zipFile.getAbsolutePath(), fileId);
                } catch (BoxObjectException e) {
                    Log.w(TAG, "failed to download meta file", e);
                    // A failed download skips only this summary.
                    continue;
                }
                if (zipFile.exists()) {
                    File outputDir = new File(this.context.getFilesDir().getAbsolutePath());
                    // Extracts into the files directory itself and then scans it for summary.tsv;
                    // an archive without that entry produces no item.
                    ZipUtils.unzipIfValid(zipFile, outputDir);
                    File summaryFile = null;
                    String[] names = outputDir.list();
                    int length = names.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            break;
                        }
                        String name = names[index];
                        if (name.equals("summary.tsv")) {
                            summaryFile = new File(this.context.getFilesDir(), name);
                            break;
                        }
                        index++;
                    }
                    if (summaryFile != null) {
                        TsvReader tsvReader = null;
                        try {
                            tsvReader = new TsvReader(summaryFile);
                            BackupItem summaryItem = new BackupItem();
                            // the device name is the second to last path segment
                            String[] split = summaryObject.getFileType().split("/");
                            // For a file type like "a/Pixel/summary.meta" the split gives three
                            // parts, and index length - 2 picks "Pixel".
                            summaryItem.setDeviceName(split[split.length - 2]);
                            // Removing the device here keeps its old cache rows off the deletion
                            // pass at the end.
                            infoMap.remove(split[split.length - 2]);
                            summaryItem.setValid(true);
                            while (true) {
                                String[] readRow = tsvReader.readRow();
                                if (readRow != null) {
                                    String uniqId = tsvReader.getUniqId(readRow);
                                    String key = tsvReader.getColumn(readRow, "key");
                                    String itemCount = tsvReader.getColumn(readRow, "count");
                                    String size = tsvReader.getColumn(readRow, "size");
                                    String parentUniqId = tsvReader.getColumn(readRow, "parent_uniq_id");
                                    // Rows missing a key or uniq id are ignored. Each accepted row
                                    // overwrites the unique id, sid and parent id, so the last
                                    // accepted row decides them, while counts and sizes are set
                                    // per key.
                                    if (!(key == null || uniqId == null)) {
                                        summaryItem.setUniqueId(uniqId);
                                        summaryItem.setSid(sid);
                                        summaryItem.setParentUniqueId(parentUniqId);
                                        // 65535 matches no case below, so a key other than photo,
                                        // movie or addressbook sets no count; the hash switch only
                                        // narrows the candidates and equals confirms the match.
                                        char type = 65535;
                                        switch (key.hashCode()) {
                                            case 104087344:
                                                if (key.equals("movie")) {
                                                    type = 1;
                                                    break;
                                                }
                                                break;
                                            case 106642994:
                                                if (key.equals("photo")) {
                                                    type = 0;
                                                    break;
                                                }
                                                break;
                                            case -1376863011:
                                                if (key.equals("addressbook")) {
                                                    type = 2;
                                                    break;
                                                }
                                                break;
                                        }
                                        switch (type) {
                                            case 0:
                                                // count and size must hold decimal integers for
                                                // Integer.valueOf and Long.valueOf to parse them.
                                                summaryItem.setPhotoCount(Integer.valueOf(itemCount));
                                                summaryItem.setPhotoSize(Long.valueOf(size));
                                                break;
                                            case 1:
                                                summaryItem.setVideoCount(Integer.valueOf(itemCount));
                                                summaryItem.setVideoSize(Long.valueOf(size));
                                                break;
                                            case 2:
                                                summaryItem.setAddressCount(Integer.valueOf(itemCount));
                                                summaryItem.setAddressSizeRaw(Long.valueOf(size));
                                                break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            try {
                                // On a parse failure the modify time keeps its default and the
                                // item is still saved.
                                summaryItem.setModifyTime(dateFormat.get().parse(summaryObject.getDateText()).getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Dropping the device from the folder map stops a placeholder row
                            // being made for a device that now has a real summary.
                            infos.remove(summaryItem.getDeviceName());
                            // Checked before adding, so a cancelled run returns an empty list
                            // rather than partial results.
                            if (isCancelled()) {
                                return Result.success(emptyList());
                            }
                            arrayList.add(summaryItem);
                            cacheFileDao.insertFile(summaryItem);
                        } catch (IOException e) {
                            // an unreadable summary is skipped
                        } finally {
                            // Cleanup runs whether parsing succeeded or not, so the next summary
                            // never finds this archive or TSV on disk.
                            IoUtils.closeQuietly(tsvReader);
                            zipFile.delete();
                            summaryFile.delete();
                        }
                    }
                }
            }
        }
        // Folders left here had no parsed summary. Each becomes an invalid row that uses the
        // folder name as both unique and parent id, unless that device already has a row. The row
        // is always inserted into the table, but it joins the returned list, at its front, only
        // with includeAll.
        for (Map.Entry<String, FileInfo> entry : infos.entrySet()) {
            infoMap.remove(entry.getKey());
            if (cacheFileDao.findByDeviceName(entry.getKey()) == null) {
                BackupItem backupItem = new BackupItem();
                backupItem.setDeviceName(entry.getKey());
                backupItem.setParentUniqueId(entry.getValue().getId());
                backupItem.setModifyTime(entry.getValue().getModifiedTime());
                backupItem.setSid(sid);
                backupItem.setValid(false);
                backupItem.setUniqueId(entry.getValue().getId());
                if (includeAll) {
                    arrayList.add(0, backupItem);
                }
                if (isCancelled()) {
                    return Result.success(emptyList());
                }
                cacheFileDao.insertFile(backupItem);
            }
        }
        // Deletes the cached rows under each device that was cached before but not found remotely,
        // using the old item's unique id as the parent id.
        Iterator<Map.Entry<String, BackupItem>> staleIterator = infoMap.entrySet().iterator();
        while (staleIterator.hasNext()) {
            cacheFileDao.deleteByParentId(staleIterator.next().getValue().getUniqueId());
        }
        if (isCancelled()) {
            return Result.success(emptyList());
        }
        GlobalConfig config = GlobalConfig.peekInstance();
        long currentTimeMillis = System.currentTimeMillis();
        // Records when the cache was last rebuilt, and only after a run that was not cancelled.
        config.setCacheUpdateTime(currentTimeMillis);
        // Re-reads the table so the result matches what was stored, using the same validity filter
        // as the first read; arrayList is only a fallback when the query yields null.
        if (includeAll) {
            finalList = cacheFileDao.findAll();
        } else {
            finalList = cacheFileDao.findByValidity(true);
        }
        if (finalList != null) {
            return Result.success(finalList);
        }
        return Result.success(arrayList);
    }

    /**
     * Can be called from another thread while loadSummaries runs; returns the value just stored.
     */
    public synchronized boolean setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this.cancelled;
    }

    /**
     * Holds one remote folder's name and parsed modification time between the listing and the
     * placeholder step.
     */
    private class FileInfo {
        String id;
        long modifiedTime;

        public long getModifiedTime() {
            return this.modifiedTime;
        }

        public String getId() {
            return this.id;
        }

        public void setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
