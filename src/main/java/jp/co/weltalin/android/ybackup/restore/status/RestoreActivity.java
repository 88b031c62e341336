/*
 * Hosts RestoreStatusFragment under the tag "TAG_RESTORE_FRAGMENT" and gives it a
 * RestoreStatusPresenterImpl, with the fragment serving as both the status view and the alert
 * view. On a fresh start it creates the fragment with the intent extras as arguments. When
 * recreated, it finds the fragment the manager has restored and only attaches a new presenter. The
 * back key is passed to the fragment's onStopRequested instead of closing the activity.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.core.BaseActivity;
import app.core.ComponentFactory;

import jp.co.weltalin.android.ybackup.R;

/**
 * Activity to display restore status & progress. <br/>
 */
public class RestoreActivity extends BaseActivity {

  /**
   * Keys are prefixed with the class's simple name, for example
   * "RestoreActivity.extra_VCF_FILE_PATH".
   */
  public static final String EXTRA_FROM_RESTORE_FRAGMENT = RestoreActivity.class.getSimpleName() + ".extra_FROM_RESTORE_FRAGMENT";
  public static final String EXTRA_VCF_FILE_PATH = RestoreActivity.class.getSimpleName() + ".extra_VCF_FILE_PATH";
  public static final String EXTRA_VCF_DOWNLOAD_ERROR_CODE = RestoreActivity.class.getSimpleName() + ".extra_VCF_DOWNLOAD_ERROR_CODE";
  // The names RoutingActivity uses for the same extras: the error code of the vCard error
  // notification, the vCard path of the download-complete notification, and the flag that the
  // vCard is already downloaded.
  public static final String EXTRA_ERROR_CODE = EXTRA_VCF_DOWNLOAD_ERROR_CODE;
  public static final String EXTRA_RESULT = EXTRA_VCF_FILE_PATH;
  public static final String EXTRA_COMPLETED = EXTRA_FROM_RESTORE_FRAGMENT;

  /**
   * 開始
   */
  @Override
  protected void initContent(Bundle savedInstance) {
    setContentView(R.layout.activity_restore);

    Bundle extra = getIntent().getExtras();

    // Recreation path: the fragment manager brings the fragment back itself, so only a fresh
    // presenter is attached, and no second fragment is added.
    if (savedInstance != null) {
      // reconnect fragment
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_RESTORE_FRAGMENT");
      if (fragment != null && fragment instanceof RestoreStatusFragment) {
        RestoreStatusFragment restoreFrag = (RestoreStatusFragment)fragment;
        restoreFrag.setPresenter(createRestorePresenter(restoreFrag, restoreFrag));
      }
    } else {
      RestoreStatusFragment restoreFrag = RestoreStatusFragment.newInstance();
      restoreFrag.setPresenter(createRestorePresenter(restoreFrag, restoreFrag));
      // The fragment receives the launching intent's extras as its arguments, and these are null
      // if the intent had none.
      restoreFrag.setArguments(extra);

      getSupportFragmentManager().beginTransaction().replace(R.id.restore_menu_container, restoreFrag, "TAG_RESTORE_FRAGMENT").commit();
    }
  }

  /**
   * A new presenter with a new backup-running checker is built on each call, so a recreated
   * activity never reuses the previous presenter.
   */
  private RestoreStatusPresenterImpl createRestorePresenter(RestoreStatusView view, RestoreStatusAlertView alertView) {
    return new RestoreStatusPresenterImpl(view, alertView, ComponentFactory.createBackupRunningChecker(getApplicationContext()));
  }

  @Override
  public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_RESTORE_FRAGMENT");
    // While the status fragment is present the back key only asks it to stop, and the activity
    // stays open until something else finishes it.
    if (fragment != null && fragment instanceof RestoreStatusFragment) {
      RestoreStatusFragment statusFragment = (RestoreStatusFragment)fragment;
      statusFragment.onStopRequested();
    } else {
      super.onBackPressed();
    }
  }
}
