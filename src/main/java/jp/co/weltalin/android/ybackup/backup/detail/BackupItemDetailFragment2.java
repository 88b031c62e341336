/*
 * Shows one backup media item as a zoomable image by loading it with Glide into a PhotoView, and
 * switches a loading view, a message text and a retry button to match the outcome. A presenter
 * from the parent class drives loading by calling the load methods, and each of them ends in
 * loadImageWithThumbnail. Glide results come back through ImageLoadListener, which updates
 * LoadState and the visible views. Every LoadState change is stored and is also passed to the host
 * activity when it implements StateListener. onCreateView must run before any load, because it
 * assigns the views, the shared request builder and the handler that the load paths use.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import app.util.ViewUtils;

public class BackupItemDetailFragment2 extends BackupItemDetailFragment implements OnPhotoTapListener, OnOutsidePhotoTapListener, View.OnClickListener {

    static final String TAG = "h";

    static final Boolean DEBUG = Boolean.FALSE;

    private View loadingView;
    private TextView messageView;
    private Button retryButton;
    private PhotoView photoView;
    /**
     * Stays UNDEFINED until a load succeeds, fails or reports no thumbnail; showImage and
     * showLoading never change it.
     */
    private LoadState state = LoadState.UNDEFINED;
    /**
     * The base request is built in onCreateView with fit-center defaults, and the paths that add a
     * signature or a thumbnail clone it first so those options do not carry over into later loads.
     */
    private RequestBuilder<Drawable> requestBuilder;
    /**
     * Main-thread handler used for the delayed retry and for the delayed error callbacks that
     * ImageLoadListener posts.
     */
    Handler handler;

    private void hideRetryButton() {
        retryButton.setVisibility(View.GONE);
    }

    public enum LoadState {
        UNDEFINED,
        LOADED,
        LOADING_ERROR,
        NO_THUMBNAIL,
    }

    /**
     * The state is stored even when nobody is told; the activity hears about it only while it is
     * attached, not finishing and implementing StateListener.
     */
    final void setLoadState(LoadState loadState) {
        state = loadState;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && activity instanceof StateListener) {
            ((StateListener) activity).onStateChanged(this, loadState);
        }
    }

    /**
     * Arguments come from the parent's createArguments, and the options menu is enabled for this
     * fragment.
     */
    public static BackupItemDetailFragment2 newInstance(BoxMediaFile boxMediaFile) {
        BackupItemDetailFragment2 fragment = new BackupItemDetailFragment2();
        fragment.setArguments(createArguments(boxMediaFile));
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        hideRetryButton();
    }

    @Override
    public void showImage() {
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        hideRetryButton();
    }

    /**
     * Only the loading view is hidden here; the message and the retry button keep whatever
     * visibility they already had.
     */
    @Override
    public void showNoThumbnail() {
        loadingView.setVisibility(View.GONE);
        setLoadState(LoadState.NO_THUMBNAIL);
    }

    @Override
    public void showLoadFailed() {
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        showRetryButton();
        messageView.setText(R.string.fragment_backup_item_detail_failed_to_load);
        setLoadState(LoadState.LOADING_ERROR);
    }

    /**
     * Differs from showLoadFailed only in its message text; both report LOADING_ERROR.
     */
    @Override
    public void showNetworkError() {
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        showRetryButton();
        messageView.setText(R.string.fragment_backup_item_detail_network_unavailable);
        setLoadState(LoadState.LOADING_ERROR);
    }

    /**
     * Logs a retry event each time the button is shown, so repeated failures log repeatedly.
     */
    private void showRetryButton() {
        logEvent(DetailLogs.retryLog());
        retryButton.setVisibility(View.VISIBLE);
    }

    public LoadState getLoadState() {
        return state;
    }

    /**
     * Plain load with zero delay and no thumbnail, so a failure with an error callback is posted
     * for immediate delivery.
     */
    private void loadImage(final BackupItemActionView.ErrorCallback errorCallback, final String url, String localFileDir, RequestBuilder<Drawable> request, ImageView imageView) {
        loadImageWithThumbnail(errorCallback, url, localFileDir, request, imageView, 0, null);
    }

    /**
     * The steps are: return early when ViewUtils.shouldSkipLoading says so, clear any request
     * still bound to the view so a stale result cannot land, optionally chain a thumbnail request,
     * then load a local Uri or the url with ImageLoadListener. The delay affects only when a
     * failure reaches errorCallback.
     */
    private void loadImageWithThumbnail(final BackupItemActionView.ErrorCallback errorCallback, final String url, String localFileDir, RequestBuilder<Drawable> request, ImageView imageView, long delay, final String thumbnailUrl) {
        if (ViewUtils.shouldSkipLoading(imageView)) {
            return;
        }
        Glide.with(imageView).clear(imageView);
        if (thumbnailUrl != null) {
            // When the thumbnail arrives, the image is revealed but LoadState is left alone;
            // returning false in both callbacks lets Glide carry on with its default handling of
            // the thumbnail.
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    showImage();
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            };
            // Cloned twice, so neither the thumbnail's no-disk-cache option nor the thumbnail link
            // is written into the caller's builder.
            RequestBuilder<Drawable> thumbnailRequest = request.clone().load(thumbnailUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).listener(requestListener);
            request = request.clone().thumbnail(thumbnailRequest);
        }
        // A local file, when given, is loaded instead of the url
        Uri localFileUri = !TextUtils.isEmpty(localFileDir) ? Uri.parse(localFileDir) : null;
        // The listener gets the remote url even when a local Uri is loaded, so failure reports
        // always name the url.
        request.load(localFileUri == null ? url : localFileUri).listener(new ImageLoadListener(this, errorCallback, url, delay, thumbnailUrl)).into(imageView);
    }

    @Override
    public void loadThumbnailWithSize(BackupItemActionView.ErrorCallback errorCallback, String url, long delay) {
        loadImageWithThumbnail(errorCallback, url, null, requestBuilder, photoView, delay, null);
    }

    @Override
    public void loadSignedImage(BackupItemActionView.ErrorCallback errorCallback, String url, long sz, long sec, String localFileUri) {
        // Skipped while the fragment is not added or is being removed.
        if (isAdded() && !isRemoving()) {
            // The signature changes whenever the url, size or time changes, which gives the image
            // a separate cache entry; for url "u", sz 10 and sec 5 the key string is "u105".
            ObjectKey key = new ObjectKey(url + sz + sec);
            RequestBuilder<Drawable> requestBuilderWithSignature = requestBuilder.clone().apply(RequestOptions.signatureOf(key));
            loadImage(errorCallback, url, localFileUri, requestBuilderWithSignature, photoView);
        }
    }

    @Override
    public void loadImageOnly(BackupItemActionView.ErrorCallback errorCallback, String url) {
        if (isAdded() && !isRemoving()) {
            loadImage(errorCallback, url, null, requestBuilder, photoView);
        }
    }

    @Override
    public void loadImageWithThumbnailUrl(BackupItemActionView.ErrorCallback errorCallback, String url, String thumbnailUrl) {
        if (isAdded() && !isRemoving()) {
            loadImageWithThumbnail(errorCallback, url, null, requestBuilder, photoView, 0, thumbnailUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_item_detail_image, container, false);
        // Raw touches go to the parent's gestureDetector, and its return value decides whether
        // each touch is consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return BackupItemDetailFragment2.this.gestureDetector.onTouchEvent(motionEvent);
            }
        });
        view.setOnClickListener(this);
        photoView = (PhotoView) view.findViewById(R.id.img_detail);
        photoView.setOnPhotoTapListener(this);
        photoView.setOnOutsidePhotoTapListener(this);
        loadingView = view.findViewById(R.id.layout_loading);
        messageView = (TextView) view.findViewById(R.id.txt_message);
        retryButton = (Button) view.findViewById(R.id.button_detail_thumbnail_loading_error);
        // A retry shows the loading view at once and asks the presenter to reload 200 ms later on
        // the main handler.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logClick("retry", "btn", "0");
                showLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.onRefresh();
                    }
                }, 200L);
            }
        });
        // requestBuilder and handler must be set before presenter.onRefresh(), because the
        // presenter may call the load methods, which use both.
        requestBuilder = Glide.with(this).setDefaultRequestOptions(RequestOptions.fitCenterTransform()).asDrawable();
        handler = new Handler(Looper.getMainLooper());
        presenter.onRefresh();
        return view;
    }

    /**
     * Taps on the root view, on the photo or outside the photo all lead to notifyDetailTapped.
     */
    @Override
    public void onClick(View v) {
        notifyDetailTapped();
    }

    @Override
    public void onOutsidePhotoTap(ImageView imageView) {
        notifyDetailTapped();
    }

    @Override
    public void onPhotoTap(ImageView imageView, float f, float f2) {
        notifyDetailTapped();
    }

    /**
     * Implemented by the host activity to hear every LoadState change made through setLoadState.
     */
    interface StateListener {
        void onStateChanged(Fragment fragment, LoadState loadState);
    }
}
