/*
 * Shows the preview frame of a backed-up video with Glide, plus a play button whose tap runs the
 * presenter's save action. The load methods all end in loadImageWithThumbnail, which picks a local
 * URI or the file id as the Glide model, loads frame 0 and attaches a VideoLoadListener. That
 * listener and the show methods switch between the loading view and the play button, and on
 * failure the listener posts the error report on the handler made in onCreateView. onCreateView
 * creates the views, request builder and handler these methods use, then asks the presenter to
 * refresh.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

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
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import app.util.ViewUtils;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

public class VideoDetailFragment
        extends BackupItemDetailFragment
        implements View.OnClickListener {

    private ImageView imageView;

    private View loadingView;

    private View playButton;

    /**
     * Base request built once in onCreateView with full disk caching and fitCenter;
     * loadSignedImage clones it before adding a signature.
     */
    private RequestBuilder<Drawable> glideRequest;

    /**
     * Main-looper handler that VideoLoadListener uses to post delayed error reports.
     */
    Handler handler;

    /**
     * Set by VideoLoadListener once a frame is shown; onDetailRefresh logs only after that.
     */
    boolean isLoaded = false;

    private RequestOptions createRequestOptions() {
        return RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).fitCenter();
    }

    public static VideoDetailFragment newInstance(BoxMediaFile file) {
        VideoDetailFragment fragment = new VideoDetailFragment();
        var args = createArguments(file);
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    private void loadImage(
            BackupItemActionView.ErrorCallback errorCallback,
            String file_id,
            String thumbnail_url, RequestBuilder<Drawable> glideRequest,
            ImageView img) {
        // A zero delay means a failure report is posted without waiting.
        loadImageWithDelay(errorCallback,file_id, thumbnail_url, glideRequest, img, 0);
    }

    private void loadImageWithDelay(
            BackupItemActionView.ErrorCallback errorCallback,
            String file_id,
            String thumbnail_url,
            RequestBuilder<Drawable> glideRequest,
            ImageView img, long delayMills) {

        loadImageWithThumbnail(
                errorCallback, file_id, thumbnail_url, glideRequest, img, delayMills, null);
    }

    private void loadImageWithThumbnail(
            BackupItemActionView.ErrorCallback errorCallback,
            String file_id,
            String thumbnail_url,
            RequestBuilder<Drawable> glideRequest,
            ImageView img,
            long delayMills,
            String thumbUrl) {
        // When ViewUtils says to skip, no request starts and no listener fires.
        if (ViewUtils.shouldSkipLoading(img)) {
            return;
        }

        // Cancels any earlier request on this view so its result cannot land after the new one.
        Glide.with(img).clear(img);
        if (thumbUrl != null) {
            // With a thumbnail URL, a second request for that URL runs alongside the main one
            // without disk caching and shows the play button as soon as it arrives; returning
            // false lets Glide still put that drawable into the view.
            glideRequest =
                    glideRequest.thumbnail(
                            glideRequest
                                    .clone()
                                    .load(thumbUrl)
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                                    .listener(
                                            new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed(
                                                        GlideException e,
                                                        Object model,
                                                        Target<Drawable> target,
                                                        boolean isFirstResource) {
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(
                                                        Drawable resource,
                                                        Object model,
                                                        Target<Drawable> target,
                                                        DataSource dataSource,
                                                        boolean isFirstResource) {
                                                    showImage();
                                                    return false;
                                                }
                                            }));
        }

        // A given local URI takes precedence over loading by file id
        final Uri uri;
        // An empty string counts like null here, so the file id becomes the model.
        if (!TextUtils.isEmpty(thumbnail_url)) {
            uri = Uri.parse(thumbnail_url);
        } else {
            uri = null;
        }

        // frameOf(0L) asks Glide for the frame at time zero of the video; the listener carries the
        // delay, so a failed load's error report waits that long before reaching the callback.
        glideRequest
                .load(uri != null ? uri : file_id)
                .apply(RequestOptions.frameOf(0L))
                .listener(new VideoLoadListener(this, errorCallback, file_id, delayMills))
                .into(img);
    }

    @Override
    public void loadThumbnailWithSize(
            BackupItemActionView.ErrorCallback errorCallback,
            String fileId, long delayMills) {
        // Loads by file id only and passes the caller's delay on to any failure report.
        loadImageWithDelay(
                errorCallback, fileId, null, glideRequest, imageView, delayMills);
    }

    @Override
    public void loadSignedImage(
            BackupItemActionView.ErrorCallback errorCallback,
            String fileId, long fileSize, long lastModify, String path) {

        // Loads only while the fragment is attached and not being removed.
        if (isAdded() && !isRemoving()) {
            // The key changes whenever size or modification time changes, so a stale cached frame
            // is not reused; e.g. id "a1", size 2048 and time 99 give "a1204899". It goes on a
            // clone so the shared glideRequest keeps no signature.
            ObjectKey signature = new ObjectKey(fileId + fileSize + lastModify);
            loadImage(
                    errorCallback,
                    fileId,
                    path,
                    glideRequest.clone().apply(RequestOptions.signatureOf(signature)),
                    imageView);
        }
    }

    @Override
    public void showLoading() {
        // The loading view and the play button are never shown together; showImage does the
        // reverse.
        playButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadImageWithThumbnailUrl(
            BackupItemActionView.ErrorCallback errorCallback,
            String fileId, String url) {
        if (isAdded() && !isRemoving()) {
            // The URL goes in as thumbUrl, not as the main model, so the main load still uses the
            // file id.
            loadImageWithThumbnail(errorCallback, fileId, null, glideRequest, imageView, 0, url);
        }
    }

    @Override
    public void showImage() {
        playButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void loadImageOnly(BackupItemActionView.ErrorCallback errorCallback, String file_id) {
        if (isAdded() && !isRemoving()) {
            loadImage(errorCallback, file_id, null, glideRequest, imageView);
        }
    }

    @Override
    public void showNoThumbnail() {
        // Like showNetworkError and showLoadFailed, this ends in the play-button state, so the
        // button stays usable without a preview.
        showImage();
    }

    @Override
    public void onClick(View v) {
        presenter.onSave();
        logClick("player", "btn", "0");
    }

    @Override
    public void showNetworkError() {
        showImage();
    }

    @Override
    public void onDetailRefresh() {
        // Logs the player event only after a frame has loaded and while the play button is
        // showing.
        if (isLoaded && playButton.getVisibility() == View.VISIBLE) {
            this.logEvent(DetailLogs.playerLog());
        }
    }

    @Override
    public void showLoadFailed() {
        showImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view =
                inflater.inflate(R.layout.fragment_backup_item_detail_video, container, false);
        imageView = view.findViewById(R.id.img_detail);
        // Touches on the image go to the inherited gesture detector, whose result decides whether
        // the event is consumed.
        imageView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return gestureDetector.onTouchEvent(motionEvent);
                    }
                });

        loadingView = view.findViewById(R.id.layout_loading);
        playButton = view.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        // Glide.with(this) ties the requests to this fragment's lifecycle.
        glideRequest = Glide.with(this).setDefaultRequestOptions(createRequestOptions()).asDrawable();

        handler = new Handler(Looper.getMainLooper());

        // Runs last, because the load and show methods use imageView, glideRequest and handler,
        // which are all set by now.
        presenter.onRefresh();

        return view;
    }
}
