/*
 * Implements StatusProvider by reporting nothing. Every capability check returns false, the
 * activity name and the parameter list are null, the intent flags are zero, and setContext ignores
 * its argument.
 */
package jp.co.weltalin.android.common.autoinitialization;

import android.content.Context;

import java.util.List;

import jp.co.weltalin.android.common.autoinitialization.application.StatusProvider;

import app.initstatus.model.InitializationParameter;

public final class NoopStatusProvider implements StatusProvider {
	@Override
	public void setContext(Context context) {
	}

	@Override
	public boolean isInitializationStatusSupported() {
		return false;
	}

	@Override
	public boolean isAutoInitializationSupported() {
		return false;
	}

	@Override
	public boolean isInitializationDone() {
		return false;
	}

	@Override
	public String getInitializationActivityName() {
		// Null rather than an empty name; the status provider copies this value as it is into the
		// reported status.
		return null;
	}

	@Override
	public int getInitializationActivityIntentFlags() {
		return 0;
	}

	@Override
	public List<InitializationParameter> getInitializationParameters() {
		return null;
	}
}
