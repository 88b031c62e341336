/*
 * Tutorial page about battery optimization. Its next button sends one of three TutorialEvents to a
 * TutorialEventHandler, chosen by whether the system can show the
 * request-ignore-battery-optimizations screen and by AreaClient.isNotIgnored(). On view creation
 * it also sizes a top margin to the screen height and picks the message text by SDK level. Being
 * shown in the pager sends ATTENTION_SCREEN_SHOWED.
 */
package app.tutorial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.clients.AreaClient;
import app.factory.ClientFactory;
import tutorialevent.TutorialEvent;
import tutorialevent.TutorialEventHandler;
import app.util.DisplayUtils;

import jp.co.weltalin.android.ybackup.R;

public class BatteryOptimizationFragment extends Fragment implements ScreenShownListener {
    private TutorialEventHandler presenter;


    public static BatteryOptimizationFragment newInstance() {
        return new BatteryOptimizationFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here with the host activity; the click and onScreenShown handlers rely on it
        // being set.
        presenter = new TutorialEventHandler(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facilitate_ignore_battery_optimizations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When no activity resolves the exemption request, the event says to move on
                // without asking. Otherwise, isNotIgnored() returning false selects ALREADY_CHOSE
                // and true selects REQUESTING.
                if (canRequestBatteryExemption()) {
                    AreaClient areaClient = ClientFactory.createAreaClient(
                            getActivity().getApplicationContext());
                    TutorialEvent answerType = areaClient.isNotIgnored() == false
                            ? TutorialEvent.ATTENTION_ALREADY_CHOSE_NOT_BATTERY_OPTIMIZED
                            : TutorialEvent.ATTENTION_REQUESTING_NOT_BATTERY_OPTIMIZED;
                    presenter.handle(answerType);
                } else {
                    presenter.handle(TutorialEvent.ATTENTION_GO_NEXT_BECAUSE_NO_DOZE);
                }
            }
        });

        // Screens under 590 dp tall get a 138 dp top margin and others get 206 dp; for example, a
        // 560 dp screen gets 138 dp, which dpToPx converts to pixels.
        int heightDp = DisplayUtils.getScreenHeightDp(getContext()) < 590 ? 138 : 206;
        TextView txtFollower = (TextView) view.findViewById(R.id.txt_follower);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) txtFollower.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, DisplayUtils.dpToPx(getContext(), heightDp), layoutParams.rightMargin, layoutParams.bottomMargin);
        txtFollower.setLayoutParams(layoutParams);

        TextView txtNotOptimization = (TextView) view.findViewById(R.id.txt_not_optimization);

        // Android 12 (API 31, S) and later show message_tutorial_not_limit, while older versions
        // show message_tutorial_not_optimization, both parsed as HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            txtNotOptimization.setText(Html.fromHtml(getString(R.string.message_tutorial_not_limit),Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtNotOptimization.setText(Html.fromHtml(getString(R.string.message_tutorial_not_optimization),Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Returns false when detached; otherwise true only if some activity resolves
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for this app's package URI.
     */
    private boolean canRequestBatteryExemption() {
        Context context = getActivity();
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }

    @Override
    public void onScreenShown(ViewPager viewPager) {
        presenter.handle(TutorialEvent.ATTENTION_SCREEN_SHOWED);
    }
}
