/*
 * Shares cached backed-up items through FileProvider uris and queries them through the
 * ContentResolver as the receiving app does. shared inserts a BoxMediaFile with the given md5 into
 * the media-file cache, writes a three-byte file at the cache path for that size and md5, and asks
 * the content media store for its provider uri. The provider then has to map the md5-named file
 * back to the item's name and type. setUp clears FileProvider's static root cache and registers
 * the jpeg and heic types with MimeTypeMap before each test.
 */
package jp.co.weltalin.android.ybackup.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import app.core.ComponentFactory;
import app.storage.path.CachePathProvider;
import box.cache.CacheItem;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share of a backed-up item as the receiving app sees it: the detail screen hands out the provider uri of the
 * cached file (named by its md5), and the other app asks the provider for the name and type.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFileProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static map; each Robolectric test has a new cache directory
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // getType in these tests answers from these two mappings.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpeg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("heic", "image/heic");
    }

    /** The cached file of a backed-up item, and the uri the share hands out for it. */
    private Uri shared(String fileName, String md5, CacheItem size) throws Exception {
        BoxMediaFile item = new BoxMediaFile();
        // Deriving the unique id from the md5 keeps each inserted item distinct.
        item.setUniqId("uniq-" + md5);
        item.setFileName(fileName);
        item.setFileType(FileType.IMAGE.value);
        item.setMd5(md5);
        item.setPath("/DCIM/Camera/" + fileName);
        item.setSid("device-1");
        ComponentFactory.createBoxMediaFileCache(context).insert(item);

        // The cache size picks the directory: RECT1280 lands under media_standard and ORIGINAL
        // under media_original, as the tests assert.
        File cached = new File(new CachePathProvider(context).getItemPath(size, md5));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Three bytes, so the SIZE column reads 3.
            out.write(new byte[]{1, 2, 3});
        }
        return ComponentFactory.createContentMediaStore(context).getProviderUri(cached);
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void standardSizeHeicIsSharedAsJpeg() throws Exception {
        // A standard-size HEIC is shared under its name with a .jpeg extension and the image/jpeg
        // type.
        Uri uri = shared("IMG_0001.HEIC", "0f343b0931126a20f133d67c2b018a3b", CacheItem.RECT1280);

        assertTrue(uri.getPath().contains("media_standard"));
        assertEquals("IMG_0001.jpeg", displayName(uri));
        assertEquals("image/jpeg", resolver.getType(uri));
    }

    @Test
    public void originalHeicKeepsItsName() throws Exception {
        // The original-size file keeps both its own name and the heic type.
        Uri uri = shared("IMG_0002.heic", "5d41402abc4b2a76b9719d911017c592", CacheItem.ORIGINAL);

        assertTrue(uri.getPath().contains("media_original"));
        assertEquals("IMG_0002.heic", displayName(uri));
        assertEquals("image/heic", resolver.getType(uri));
    }

    @Test
    public void nameAndSizeComeInTheOrderTheReceivingAppAsks() throws Exception {
        Uri uri = shared("IMG_0003.jpg", "c4ca4238a0b923820dcc509a6f75849b", CacheItem.ORIGINAL);

        // The name and size come back in the order the projection lists them.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("IMG_0003.jpg", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
    }

    @Test
    public void livePhotoIsSharedAsJpeg() throws Exception {
        // The expected name keeps only "Sample File", before ".LivePhoto", and adds ".jpeg".
        Uri uri = shared("Sample File.LivePhoto-Recovered Copy 4.yjmultiFile", "7d793037a0760186574b0282f2f435e7",
                CacheItem.RECT1280);

        assertEquals("Sample File.jpeg", displayName(uri));
        assertEquals("image/jpeg", resolver.getType(uri));
    }
}
