/*
 * Shows a login prompt during setup and hands off to AccountActionActivity for login or
 * registration. When either succeeds, it finishes with RESULT_OK and sends an optional
 * PendingIntent supplied by the caller. initContent wires the views and trackers, and skips the
 * screen when the user is already logged in and the config is initialized. Otherwise it builds the
 * presenter, which picks one of three promo layouts from carrier info and may start login at once.
 * The presenter calls back into the view methods here; they check connectivity before using the
 * two result launchers, whose callbacks either finish or keep the screen.
 */
package jp.co.weltalin.android.ybackup.setup.loginpromo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.backup2.GlobalConfig;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import app.login4.LoginSession;
import app.network.NetworkUtils;
import app.util.BrowserLauncher;
import app.util.PendingIntentsKt;

import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;

/**
 * Serves as both view and tracking view for a single presenter, so every presenter callback lands
 * on a method of this class.
 */
public class LoginPromoActivity extends BaseActivity implements LoginPromoView, LoginPromoTrackingView {

    private LoginPromoPresenter presenter;
    private AnalyticsLogger tracker;
    private ScreenViewTracker pageLog;
    private ScreenLogger analyticsLog;
    private GlobalConfig preferences;
    private Button startButton;
    /**
     * Null when the caller supplied none; finishing then only sets the activity result.
     */
    private PendingIntent doneIntent;
    public static final String EXTRA_DONE_INTENT = LoginPromoActivity.class.getPackage() + ".extra.DONE_INTENT";


    /**
     * Both launchers are registered as field initializers because AndroidX requires registration
     * before the activity is started; registering later, for example inside a click handler,
     * throws.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLoginResult);
    private final ActivityResultLauncher<Intent> registerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onRegisterResult);

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login_promo);

        tracker = new AnalyticsLogger(this, AnalyticsLogger.PageData.LOGIN_PROMO);
        pageLog = new ScreenViewTracker("login-promo");
        analyticsLog = new ScreenLogger("login-promo");
        preferences = GlobalConfig.peekInstance();

        startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onStartClick();
            }
        });

        Intent intent = getIntent();
        // Read before the early finish below, which needs it to notify the caller.
        doneIntent = intent.getParcelableExtra(EXTRA_DONE_INTENT);

        // Already logged in with an initialized config: the screen closes at once, and no
        // presenter, page log or promo layout is created.
        if (LoginSession.isLoggedIn(this) && preferences.isInitialized()) {
            finishWithDoneIntent();
            return;
        }

        // The activity is passed as both view and tracking view; the tracker from
        // ComponentFactory.createSyncProgressTracker serves as the carrier-info use case.
        presenter = new LoginPromoPresenterImpl(
                this,
                this,
                ComponentFactory.createSyncProgressTracker(getApplicationContext()),
                GlobalConfig.peekInstance());
        // start may launch login straight away and then loads carrier info; that callback picks
        // the layout and sends the page log.
        presenter.start();
    }

    @Override
    public void setPresenter(LoginPromoPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void logLoginButtonClick() {
        // Module "login", link "btn" and position "0" match the entry built by
        // LoginPromoLog.buildLoginLog, so this click pairs with the logged view.
        tracker.logClickWithPos("login", "btn", "0");
    }

    private void onLoginResult(ActivityResult result) {
        // Any other code, RESULT_CANCELED included, leaves this screen open and lets the presenter
        // resend the page log.
        if(result.getResultCode() == Activity.RESULT_OK) {
            finishWithDoneIntent();
            return;
        }

        // ログインに失敗した場合
        presenter.onLoginFailed();
    }

    private void onRegisterResult(ActivityResult result){
        // A failed or cancelled registration does nothing: the screen stays as it was and, unlike
        // a failed login, no page log is sent.
        if(result.getResultCode() == Activity.RESULT_OK) {
            finishWithDoneIntent();
        }

    }

    private void finishWithDoneIntent(){
        // The result is set before finish so a launcher-based caller sees RESULT_OK; the
        // PendingIntent, if present, is sent in addition to it.
        setResult(Activity.RESULT_OK);
        if(doneIntent != null){
            PendingIntentsKt.send(doneIntent);
        }
        finish();
    }

    private Intent createAccountIntent(String action){
        Intent intent = new Intent(this, AccountActionActivity.class);
        // The action tells AccountActionActivity which flow to run: ACTION_LOGIN for the login
        // launcher, ACTION_LOGIN_PROMOTION for the registration launcher.
        intent.setAction(action);
        return intent;
    }


    @Override
    public void showYmobilePromo() {
        // Registration-link variant: the image is shown and both hint texts are hidden, and the
        // extra link below is made visible. The other two variants never touch that link.
        bindPromoContent(
                R.string.activity_login_promo_message_for_ymobile,
                R.drawable.ybkup_img_login_ym,
                View.VISIBLE,
                View.GONE,
                View.GONE,
                R.dimen.activity_login_promo_ym_button_margin_bottom
        );

        LinearLayout linkButton = findViewById(R.id.link_ymobile_initial_registration);
        linkButton.setVisibility(View.VISIBLE);
        // Opens a fixed external registration page through BrowserLauncher; nothing here waits for
        // it to return.
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserLauncher.open(
                        getApplicationContext(),
                        "https://id.softbank.jp/agree/ymyidinit/agree.php?rcmbnr_reqsrv=bkup&rcmbnr_done=https%3A%2F%2Fredirect.example%2Fr%2FOT4Tzu"
                );
            }
        });
    }

    @Override
    public void showSoftbankPromo() {
        // Default variant, also used when carrier lookup fails: the image and top hint are hidden,
        // and only the bottom hint is shown.
        bindPromoContent(
                R.string.activity_login_promo_message,
                R.drawable.ybkup_img_login_sb,
                View.GONE,
                View.GONE,
                View.VISIBLE,
                R.dimen.activity_login_promo_footer_margin_bottom
        );
    }

    @Override
    public void showSoftbankFooterPromo() {
        // Footer variant: the image and top hint are shown and the bottom hint is hidden, with its
        // own bottom spacing for the login button.
        bindPromoContent(
                R.string.activity_login_promo_message,
                R.drawable.ybkup_img_login_sb,
                View.VISIBLE,
                View.VISIBLE,
                View.GONE,
                R.dimen.activity_login_promo_sb_footer_margin_bottom
        );
    }

    /**
     * Binds the message, image, hints and button spacing every time, so a second show...Promo call
     * overwrites all of these from the first call except the registration link. The visibility
     * arguments are View constants, and buttonMarginBottomId is a dimension resource.
     */
    private void bindPromoContent(int messageId, int imageId, int imageViewVisibility, int promoTextVisibility, int titleVisibility, int buttonMarginBottomId){
        TextView messageView = findViewById(R.id.login_promo_message);
        messageView.setText(messageId);

        // アニメーションの設定
        ImageView imageView = findViewById(R.id.image_login);
        imageView.setImageResource(imageId);
        imageView.setVisibility(imageViewVisibility);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pop_animation);
        animation.setStartOffset(300);
        // The pop animation runs after a 300 ms offset and starts even when the image was just set
        // to GONE.
        imageView.startAnimation(animation);

        // テキストの表示／非表示とボタンマージンの調整
        findViewById(R.id.login_promo_hint_top).setVisibility(promoTextVisibility);
        findViewById(R.id.login_promo_hint_bottom).setVisibility(titleVisibility);
        LinearLayout buttonLayout = findViewById(R.id.button_login);
        int loginButtonMargin = getResources().getDimensionPixelSize(buttonMarginBottomId);
        // Applied as padding: left, top and right are reset to zero, and only the bottom takes the
        // resolved pixel size.
        buttonLayout.setPadding(0, 0, 0, loginButtonMargin);
    }

    @Override
    public void onLoginClick() {
        // Offline, only a short toast appears; nothing is launched and the presenter is not told.
        if(NetworkUtils.isConnected(this)) {
            launchLogin();
        } else {
            showNetworkError();
        }
    }

    @Override
    public void onRegisterClick() {
        // Same connectivity gate as login; offline, registration is never launched.
        if(NetworkUtils.isConnected(this)) {
            launchRegister();
        } else {
            showNetworkError();
        }
    }

    @Override
    public void sendPageLog() {
        // The cookie is generated before the view log that follows, and all three trackers are
        // told about the screen view.
        tracker.generateEICookie();
        CustomLogList<CustomLogMap> customLogMapList = LoginPromoLog.buildLoginLog();
        tracker.logViewListWithStatus(customLogMapList);
        pageLog.sendScreenView();
        analyticsLog.trackScreen();

    }

    private void showNetworkError(){
        Toast.makeText(
                this,
                R.string.message_network_not_available,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void launchLogin(){
        loginLauncher.launch(
                createAccountIntent(AccountActionActivity.ACTION_LOGIN)
        );
    }

    private void launchRegister(){
        registerLauncher.launch(
                createAccountIntent(AccountActionActivity.ACTION_LOGIN_PROMOTION)
        );
    }

}
