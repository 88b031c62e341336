/*
 * Supplies an application's initialization state. The content provider creates an implementation,
 * calls setContext once, and then copies each getter into its status reply.
 */
package jp.co.weltalin.android.common.autoinitialization.application;

import android.content.Context;

import java.util.List;

import app.initstatus.model.InitializationParameter;

public interface StatusProvider {
	void setContext(Context context);
	boolean isInitializationStatusSupported();
	boolean isAutoInitializationSupported();
	boolean isInitializationDone();
	String getInitializationActivityName();
	int getInitializationActivityIntentFlags();
	List<InitializationParameter> getInitializationParameters();
}
