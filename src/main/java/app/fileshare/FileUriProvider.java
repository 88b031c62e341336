/*
 * Maps a File to a content Uri through androidx FileProvider, using the application context.
 */
package app.fileshare;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.util.Preconditions;

import java.io.File;

public class FileUriProvider implements UriProvider {

    private final Context appContext;

    public FileUriProvider(Context context) {
        appContext = Preconditions.checkNotNull(context).getApplicationContext();
    }

    @Override
    public Uri getUri(File file) {
        // The authority must match a declared FileProvider; files outside its configured paths
        // throw IllegalArgumentException.
        return FileProvider.getUriForFile(appContext, "jp.co.weltalin.android.ybackup.fileprovider", file);
    }
}
