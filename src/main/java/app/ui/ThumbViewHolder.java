/*
 * Thumbnail cell holder for the backup list that implements BackupListPresenter for callbacks and
 * holds a BackupListView (a ThumbnailPresenter built in the constructor) to which it attaches
 * itself. bindThumb resets the views and then hands the thumb data to that presenter. The
 * presenter calls back through onFileClicked, showLocalThumb, showCacheThumb and the like, each
 * with a position. Those callbacks drop any call whose position no longer matches
 * getAdapterPosition, which guards recycled holders. Images load through Glide with a
 * ThumbLoadListener, which updates overlay, placeholder and loaded, and posts failures to the
 * handler.
 */
package app.ui;

import static app.util.Preconditions.checkNotNull;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import app.backup.impossible2.BackupListPresenter;
import app.backup.impossible2.BackupListView;
import app.backup.impossible2.FileKind;
import app.log.ThumbnailLogger;
import app.core.ComponentFactory;
import app.executor.UseCaseRunner;
import app.media.prompt.MediaPromptTracker;
import app.model.ThumbData;
import app.presenter.ThumbnailPresenter;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;

public class ThumbViewHolder extends RecyclerView.ViewHolder implements BackupListPresenter {

    final static String TAG = ThumbViewHolder.class.getSimpleName();
    /**
     * Every log call here and in ThumbLoadListener is gated on this flag, which is unboxed at each
     * check.
     */
    final static Boolean DEBUG = Boolean.FALSE;

    private final View container;
    private final View childContainer;
    private final ImageView thumbnail;
    /**
     * Package-visible so ThumbLoadListener can hide this on success and show the overlay instead.
     */
    final ImageView placeholder;
    final View overlay;
    private final CheckBox checkBox;
    private final int highlightColor;
    private final RequestBuilder<Drawable> requestBuilder;

    /**
     * ThumbLoadListener posts failure callbacks through this handler rather than calling them on
     * Glide's thread.
     */
    final Handler handler;

    private BackupListView presenter;
    /**
     * Cleared in bindThumb and set true by ThumbLoadListener once a drawable is ready; isLoaded
     * reports it.
     */
    boolean loaded;

    public ThumbViewHolder(FrameLayout view, UseCaseRunner useCaseRunner,
            ConcurrentDuplicationChecker<String> duplicationChecker,
            TryableChecker<String> preChecker, Handler handler,  ThumbnailLogger<Integer> plusQuota, MediaPromptTracker localThumbDownloadManager) {
        super(checkNotNull(view));
        this.container = checkNotNull(view.findViewById(R.id.image_parent));
        this.childContainer = checkNotNull(view.findViewById(R.id.image_child_container));
        this.thumbnail = checkNotNull(view.findViewById(R.id.imageview_thumbnail));
        this.placeholder = checkNotNull(view.findViewById(R.id.imageview_placeholder));
        this.checkBox = checkNotNull(view.findViewById(R.id.checkbox_photo));
        this.overlay = checkNotNull(view.findViewById(R.id.ic_overlay));
        this.handler = checkNotNull(handler);
        Context context = thumbnail.getContext();
        // The two-argument getColor needs API 23 or later; passing a null theme resolves the color
        // without theme attributes.
        this.highlightColor = context.getResources().getColor(R.color.high_light_gray, null);
        ThumbnailPresenter p = new ThumbnailPresenter(
            ComponentFactory.createBoxSyncUseCase(context),
            ComponentFactory.createFetchThumbnailBoxFile(context, useCaseRunner, null,
                    duplicationChecker, preChecker), plusQuota
                ,
            localThumbDownloadManager);
        // Attaching in the constructor guarantees presenter is non-null before bindThumb calls it.
        setPresenter(p);
        // Shared defaults are no animation and center crop, with a 100 ms cross-fade;
        // showLocalThumb adds a signature for each request.
        requestBuilder = Glide
                .with(context)
                .setDefaultRequestOptions(RequestOptions.noAnimation().centerCrop())
                .asDrawable().transition(DrawableTransitionOptions.withCrossFade(100));
    }

    public void setClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        container.setOnLongClickListener(listener);
    }

    public void setPresenter(BackupListView presenter) {
        this.presenter = checkNotNull(presenter);
        // The presenter receives this holder so it can call back the BackupListPresenter methods.
        presenter.attachPresenter(this);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
        // The activated state mirrors the check so state-based drawables on the child container
        // can show selection.
        this.childContainer.setActivated(checked);
    }

    @Override
    public void onFileClicked(final FileKind fileKind, final int position) {
        // The call may come after the holder was rebound to another row; getAdapterPosition
        // returns -1 when unbound, which also fails this check.
        if (position != getAdapterPosition()) {
            return;
        }
        overlay.setVisibility(View.INVISIBLE);
        placeholder.setVisibility(View.VISIBLE);
        // A short click shows the kind's loading image with a highlight color, while a long click
        // shows its dummy image and restores the default background drawable.
        placeholder.setImageResource(fileKind.loadingThumbRes);
        container.setBackgroundColor(highlightColor);
    }

    @Override
    public void onFileLongClicked(final FileKind fileKind, final int position) {
        if (position != getAdapterPosition()) {
            return;
        }
        overlay.setVisibility(View.INVISIBLE);
        placeholder.setVisibility(View.VISIBLE);
        placeholder.setImageResource(fileKind.dummyThumbRes);
        container.setBackgroundResource(R.drawable.bg_backupitem_list_item_thumbnail);
    }

    @Override
    public void onDownloadStarted(BackupListPresenter.ErrorCallback errorCallback, String path, final long lastModified, final long size, String path2, int position) {

    }

    @TargetApi(29)
    @Override
    public void showLocalThumb(BackupListPresenter.ErrorCallback errorCallback, String path, final long lastModified, final long size, String path2, int position) {
        if (getAdapterPosition() != position)
            return;

        // Path, lastModified and size are concatenated into one cache key, so a changed file gets
        // a new entry; for example path "/p.jpg", lastModified 5 and size 7 give "/p.jpg57".
        ObjectKey signature = new ObjectKey(path + lastModified + size);
        if (DEBUG) Log.w(TAG, "showLocalThumb:" + path + "  " + Thread.currentThread().getName());
        // Cloning keeps the signature off the shared requestBuilder, which showCacheThumb uses as
        // it is.
        loadImage(errorCallback, path, path2, position, requestBuilder.clone().apply(RequestOptions.signatureOf(signature)), thumbnail);
    }

    @Override
    public void onBackupStarted(BackupListPresenter.ErrorCallback errorCallback, String path, long lastModified, long size, String path2, int position) {

    }

    @Override
    public void showCacheThumb(BackupListPresenter.ErrorCallback errorCallback, final String path, final int pos) {
        if (DEBUG) {
            String posInfo = "getAdapterPosition:" + getAdapterPosition() + " loadingPosition:" + pos;
            Log.d(TAG, path + " showCacheThumb:" + posInfo + "  " + Thread.currentThread().getName());
        }
        if (getAdapterPosition() != pos) {
            return;
        }
        // Uses the shared builder with no signature and passes no path2, so loadImage always loads
        // the plain path here.
        loadImage(errorCallback, path, null, pos, requestBuilder, thumbnail);
    }

    private void loadImage(BackupListPresenter.ErrorCallback errorCallback, final String path, String path2, final int pos, RequestBuilder<Drawable> request, ImageView thumbnail) {
        // A non-empty path2 is parsed as a Uri and loaded in place of path; a null or empty path2
        // falls back to the path string.
        Uri uri = !TextUtils.isEmpty(path2) ? Uri.parse(path2) : null;
        Object load = uri != null ? uri : path;
        // Each load gets a new listener capturing pos and path, so any error reports the position
        // the load was started for.
        request.load(load).listener(new ThumbLoadListener(this, path, errorCallback, pos)).into(thumbnail);

    }

    /**
     * The checkbox is GONE outside backup mode, but setChecked still updates its state and the
     * child container's activated flag.
     */
    public void setItemVisibilities(boolean showBackupMode, boolean checked) {
        checkBox.setVisibility(showBackupMode? View.VISIBLE : View.GONE);
        setChecked(checked);
    }

    @SuppressLint("CheckResult")
    public void bindThumb(ThumbData thumbData, boolean selectMode, boolean selected, int thumbSize) {
        checkNotNull(thumbData);
        // A holder bound to another position returns before touching any view, so stale data
        // cannot overwrite the current row.
        int position = getAdapterPosition();
        if (thumbData.getPosition() !=  position) {
            return;
        }
        setItemVisibilities(selectMode, selected);
        FileKind fk = FileKind.fromType(thumbData.getFileType());
        // Movie kinds get the kind's icon as the overlay background and other kinds clear it with
        // 0; either way the overlay stays invisible until a load succeeds.
        if(fk.isMovie()) {
            overlay.setBackgroundResource(fk.iconRes);
        } else {
            overlay.setBackgroundResource(0);
        }
        overlay.setVisibility(View.INVISIBLE);
        // thumbSize sets both width and height, so every thumbnail is square.
        thumbnail.setLayoutParams(new FrameLayout.LayoutParams(thumbSize, thumbSize));
        // Clearing the image removes the previous row's picture before the new load starts.
        thumbnail.setImageBitmap(null);

        this.loaded = false;

        if (DEBUG) Log.d("ThumbItemPresenter", "thumbData:" + thumbData.toString()
                + " initViews(" + Thread.currentThread().getName() + ") " + this.toString());
        // This call comes after every reset, so any callback it triggers finds the views already
        // cleared and loaded set to false.
        presenter.showErrorDialog(thumbData);
    }

    public boolean isLoaded() {
        return loaded;
    }
}
