/*
 * Uses the early creation of content providers at process start to hook launch timing. attachInfo
 * registers AppLaunchTracker for activity lifecycle callbacks, and onCreate records the current
 * time through AppLaunchTracker. The query, insert, update, delete and type methods do nothing and
 * return null or 0.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class YAContentProvider extends ContentProvider {
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		try {
			// Registration happens before super.attachInfo. A context that is not an Application
			// makes the cast throw, and that throwable is swallowed so provider setup continues.
			if ( null  != AppLaunchTracker.getInstance ()) {
			    ((Application)context).registerActivityLifecycleCallbacks (AppLaunchTracker.getInstance ());
			}
		} catch (Throwable t) { }
		super.attachInfo (context, info);
	}

	/*! Marks the app's startup time
		@see AppLaunchTracker
	 */
	@Override
	public boolean onCreate() {
		AppLaunchTracker.setDispatchInterval (System.currentTimeMillis ());
        return false;
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null;	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
