/*
 * Chooses and shows the tutorial image for each page, and sets the bottom margin under the first
 * text view. The page list is built once in the constructor from the screen height and the API
 * level. adjustSpacer sizes the upper spacer and shows page 0, and showPage swaps the image and
 * margin for a given index.
 */
package app.tutorial2;

import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.util.DisplayUtils;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.tutorial.TutorialPagerActivity;

/**
 * チュートリアル画面のコンテンツを表示する。
 */
public class TutorialContent {

    private final TutorialPagerActivity activity;
    private final List<Pair<Integer, Integer>> pages;

    public TutorialContent(TutorialPagerActivity activity) {
        this.activity = activity;
        this.pages = buildPages();
    }

    private List<Pair<Integer, Integer>> buildPages() {
        List<Pair<Integer, Integer>> result = new ArrayList<>();
        // Screens shorter than 590 dp get the compact images with a 4 dp margin; taller screens
        // get the full images with 8 dp.
        boolean isSmallScreen = DisplayUtils.getScreenHeightDp(activity.getApplicationContext()) < 590;

        if (isSmallScreen) {
            result.add(Pair.create(R.drawable.ybkup_img_instruction_contact_storage_access_min, 4));
            // The notification page is added only from API 33 (TIRAMISU), so the list holds four
            // pages there and three below, and every later page shifts by one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.add(Pair.create(R.drawable.ybkup_img_instruction_notification_min, 4));
            }
            result.add(Pair.create(R.drawable.ybkup_img_instruction_battery_optimization_min, 4));
            result.add(Pair.create(R.drawable.ybkup_img_instruction_wifi_setting_min, 4));

        } else {
            result.add(Pair.create(R.drawable.ybkup_img_instruction_contact_storage_access, 8));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.add(Pair.create(R.drawable.ybkup_img_instruction_notification, 8));
            }
            result.add(Pair.create(R.drawable.ybkup_img_instruction_battery_optimization, 8));
            result.add(Pair.create(R.drawable.ybkup_img_instruction_wifi_setting, 8));
        }

        return result;
    }

    /**
     * 高さ調整
     */
    public void adjustSpacer() {
        View view = activity.findViewById(R.id.space_upper);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

        boolean isSmallScreen = DisplayUtils.getScreenHeightDp(activity.getApplicationContext()) < 590;
        // The spacer is 118 dp tall on small screens and 186 dp otherwise, converted to pixels for
        // the layout params.
        layoutParams.height = DisplayUtils.dpToPx(activity.getApplicationContext(), isSmallScreen ? 118 : 186);
        view.setLayoutParams(layoutParams);

        // Because showPage looks up views, adjustSpacer needs the activity's layout to be in place
        // before it is called.
        showPage(0);
    }

    public void showPage(int position) {
        // position must fall inside the built list, at most 3 with the notification page or 2
        // without. The pair's second value becomes the bottom margin of text_1.
        Pair<Integer, Integer> pageResource = pages.get(position);
        ((ImageView)activity.findViewById(R.id.instruction_image)).setImageResource(pageResource.first);

        View view = activity.findViewById(R.id.text_1);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                DisplayUtils.dpToPx(activity.getApplicationContext(), pageResource.second));

        view.setLayoutParams(layoutParams);
    }

}
