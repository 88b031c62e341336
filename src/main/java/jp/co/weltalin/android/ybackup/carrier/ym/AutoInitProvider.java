/*
 * Answers the auto-initialization framework's StatusProvider queries for this app. Both features
 * are reported as supported. Initialization counts as done only when a context has been set, the
 * user is logged in and GlobalConfig is initialized. Setup is delegated to AutoInitActivity,
 * started in a fresh task.
 */
package jp.co.weltalin.android.ybackup.carrier.ym;

import android.content.Context;
import android.content.Intent;

import app.backup2.GlobalConfig;
import app.initstatus.model.InitializationParameter;
import app.login4.LoginSession;

import java.util.List;

import jp.co.weltalin.android.common.autoinitialization.application.StatusProvider;

/**
 * イニシャライザプロパイダクラス
 */
public class AutoInitProvider implements StatusProvider {

    private Context context = null;


    @Override
    public boolean isAutoInitializationSupported() {
        return true;
    }

    @Override
    public boolean isInitializationStatusSupported() {
        return true;
    }

    @Override
    public boolean isInitializationDone() {
        boolean done = false;
        // Until setContext supplies a context, the answer stays false.
        if (context != null) {
            GlobalConfig prefs = GlobalConfig.peekInstance();
            done = LoginSession.isLoggedIn(context) && prefs.isInitialized();
        }
        return done;
    }

    @Override
    public List<InitializationParameter> getInitializationParameters() {
        return null;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    private static final String INITIALIZATION_ACTIVITY_NAME = "jp.co.weltalin.android.ybackup.carrier.ym.AutoInitActivity";

    @Override
    public String getInitializationActivityName() {
        return INITIALIZATION_ACTIVITY_NAME;
    }

    @Override
    public int getInitializationActivityIntentFlags() {
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK first removes
        // any activities already in that task.
        return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    }

}
