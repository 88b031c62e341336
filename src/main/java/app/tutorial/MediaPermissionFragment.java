/*
 * Tutorial page for media and contacts access that shows only the permission rows still needed and
 * labels its button by whether both are already satisfied. Permission state comes from the
 * DeviceInfo returned by ClientFactory.createFidoClient, read through hasContactsPermission() and
 * getPermissionStatus(). onViewCreated lays out the page once, while onScreenShown refreshes only
 * the button and sends MEDIA_ACCESS_PERMISSIONS_SCREEN_SHOWED. Button clicks send HAS_GRANTED or
 * REQUESTING to the TutorialEventHandler.
 */
package app.tutorial;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import device.DeviceInfo;
import app.factory.ClientFactory;
import app.model2.ConsentStatus;
import tutorialevent.TutorialEvent;
import tutorialevent.TutorialEventHandler;
import app.util.BrowserLauncher;
import app.util.DisplayUtils;

import jp.co.weltalin.android.ybackup.R;

public class MediaPermissionFragment extends Fragment implements ScreenShownListener {
    private TutorialEventHandler presenter;
    private DeviceInfo settings;

    public static MediaPermissionFragment newInstance() {
        return new MediaPermissionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        presenter = new TutorialEventHandler(getActivity());
        // Set on attach, which precedes onViewCreated, so every permission check below can read
        // it.
        settings = ClientFactory.createFidoClient(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facilitate_access_files_permissions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adjustHeaderHeight(view);
        setupDataAcquisitionLink(view);
        updateNextButton();
        updatePermissionViews(view);

    }

    @Override
    public void onScreenShown(ViewPager viewPager) {
        updateNextButton();
        presenter.handle(TutorialEvent.MEDIA_ACCESS_PERMISSIONS_SCREEN_SHOWED);
    }

    /**
     * True only when hasContactsPermission() is true and getPermissionStatus() is GRANTED; if
     * either is missing the result is false, as it is for a detached fragment.
     */
    private boolean isMediaPermissionGranted() {
        if (getContext() == null) {
            return false;
        }
        if (settings.hasContactsPermission() == true && settings.getPermissionStatus() == ConsentStatus.GRANTED) {
            return true;
        }
        return false;
    }

    private void adjustHeaderHeight(View view) {
        View spaceView = view.findViewById(R.id.header_space);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) spaceView.getLayoutParams();
        // Sets the spacer's height, not a margin: 118 dp on screens under 590 dp tall, otherwise
        // 186 dp.
        int heightDp = DisplayUtils.getScreenHeightDp(getContext()) < 590 ? 118 : 186;
        layoutParams.height = DisplayUtils.dpToPx(getContext(), heightDp);
        spaceView.setLayoutParams(layoutParams);
    }

    private void setupDataAcquisitionLink(View view) {
        if (getView() == null || isRemoving()) {
            return;
        }
        View personalDataAcquisitionLayout = view.findViewById(R.id.personal_data_acquisition_layout);
        personalDataAcquisitionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BrowserLauncher.openUrl(getContext(), "https://privacy.example/ja/acquisition/#backup");
            }
        });
    }

    /**
     * Called from onViewCreated and again on each onScreenShown, so the label is recomputed every
     * time the page is shown. The guard makes the call a no-op when there is no view or the
     * fragment is being removed.
     */
    private void updateNextButton() {
        if (getView() == null || isRemoving()) {
            return;
        }
        Button submitButton = (Button) getView().findViewById(R.id.btn_permission);
        String title = "";
        if (isMediaPermissionGranted()) {
            title = getString(R.string.tutorial_media_submit_next);
        } else {
            title = getString(R.string.tutorial_media_submit_request_permissions);
        }
        submitButton.setText(title);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-checks permission at click time instead of using the state from when the
                // label was set.
                TutorialEvent answerType = isMediaPermissionGranted()
                        ? TutorialEvent.MEDIA_ACCESS_PERMISSIONS_HAS_GRANTED
                        : TutorialEvent.MEDIA_ACCESS_PERMISSIONS_REQUESTING;
                presenter.handle(answerType);
            }
        });
    }

    /**
     * Replaces only the top margin with 20 dp, keeping the left, right and bottom margins.
     */
    private void applyTopMargin(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, DisplayUtils.dpToPx(getContext(), 20), layoutParams.rightMargin, layoutParams.bottomMargin);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Hides the rows that are already satisfied: contacts permission hides the address row,
     * GRANTED status hides the photo row, and either one hides the spacer. With both, the whole
     * list is hidden and the 20 dp top margin moves to the policy text; otherwise the list itself
     * gets the margin. For example, contacts granted but status not GRANTED leaves only the photo
     * row visible, and the list gets the margin.
     */
    private void updatePermissionViews(View view) {
        if (getView() == null || isRemoving()) {
            return;
        }
        View permissionListLayout = view.findViewById(R.id.permission_list_layout);
        View addressLayout = view.findViewById(R.id.address_layout);
        View photoAndMovieLayout = view.findViewById(R.id.photo_and_movie_layout);
        View spaceLayout = view.findViewById(R.id.space);

        if (settings.hasContactsPermission()) {
            addressLayout.setVisibility(View.GONE);
            spaceLayout.setVisibility(View.GONE);
        }

        if (settings.getPermissionStatus() == ConsentStatus.GRANTED) {
            photoAndMovieLayout.setVisibility(View.GONE);
            spaceLayout.setVisibility(View.GONE);
        } else {
            TextView txtPhotoAndMovie =(TextView) view.findViewById(R.id.txt_photo_and_movie);
            // API 34 (UPSIDE_DOWN_CAKE) and later use the all-photos-and-movies text parsed as
            // HTML; earlier versions use the plain item_tutorial_photo_and_movie text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                txtPhotoAndMovie.setText(
                        Html.fromHtml(getString(R.string.item_tutorial_all_photos_and_movies), Html.FROM_HTML_MODE_LEGACY)
                );
            } else {
                txtPhotoAndMovie.setText(
                        getString(R.string.item_tutorial_photo_and_movie)
                );
            }
        }

        if (isMediaPermissionGranted()) {
            permissionListLayout.setVisibility(View.GONE);
            applyTopMargin(view.findViewById(R.id.txt_user_data_policy));
        } else {
            applyTopMargin(permissionListLayout);
        }
    }

}
