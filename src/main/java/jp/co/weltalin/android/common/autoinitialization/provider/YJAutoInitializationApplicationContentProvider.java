/*
 * Status provider that answers only application-status requests, filling one ApplicationStatus
 * from a StatusProvider named in the manifest. attachInfo loads that implementation before the
 * base class runs onCreate, and handleApplicationStatus reads it on every query. If loading
 * failed, the field stays null and the reply carries only the package id and the sequencer flag.
 */
package jp.co.weltalin.android.common.autoinitialization.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.Arrays;

import jp.co.weltalin.android.common.autoinitialization.application.StatusProvider;

import app.initstatus.model.ApplicationStatus;
import app.initstatus.model.CommandType;
import app.initstatus.model.StatusMessage;

public class YJAutoInitializationApplicationContentProvider extends StatusContentProvider {
	/**
	 * Both entries have a null certificate, so each listed package is accepted only when it is
	 * signed like this app.
	 */
	private static final String[][] ALLOWED_PACKAGES = {
			{ "jp.co.weltalin.android.ymsetupman", null },
			{ "jp.co.weltalin.android.autoinitlibsampledock", null }
	};

	private StatusProvider statusProvider = null;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		try {
			final Class<StatusProvider> cls = StatusProvider.class;
			final ComponentName cn = new ComponentName(context, getClass());
			final PackageManager pm = context.getPackageManager();
			final ProviderInfo pi = pm.getProviderInfo(cn, PackageManager.GET_META_DATA);
			final Bundle md = pi.metaData;
			// The implementing class name is read from the provider's meta-data
			final Class<?> scls = Class.forName(md.getString(StatusProvider.class.getName()));
			if (!cls.isAssignableFrom(scls)) {
				// IllegalArgumentException is not among the caught types, so it leaves attachInfo
				// before super.attachInfo runs.
				throw new IllegalArgumentException();
			}
			statusProvider = (StatusProvider) scls.newInstance();
			statusProvider.setContext(context);
		} catch (ClassNotFoundException|PackageManager.NameNotFoundException|IllegalAccessException|InstantiationException e) {
			e.printStackTrace();
		}
		// This runs after statusProvider is set, so the provider exists before onCreate and before
		// any query.
		super.attachInfo(context, info);
	}

	@Override
	protected StatusMessage handleApplicationStatus(String callerPackage, StatusMessage request) {
		StatusMessage response = new StatusMessage();
		response.setApiVersion("010000");
		response.setApiDataKind(CommandType.RESULT_REQUEST_APPLICATION_STATUS);
		Context context = getContext();

		ApplicationStatus status = new ApplicationStatus();
		// The list holds this same object, so the fields set below still appear in the reply.
		response.setPackageStatuses(Arrays.asList(status));
		status.setId(context.getPackageName());
		status.setSequencer(false);

		StatusProvider statusProvider = this.statusProvider;
		if (statusProvider != null) {
			status.setInitializationStatusSupported(statusProvider.isInitializationStatusSupported());
			status.setAutoInitializationSupported(statusProvider.isAutoInitializationSupported());
			status.setInitializationIsDone(statusProvider.isInitializationDone());
			status.setInitializationActivityName(statusProvider.getInitializationActivityName());
			status.setInitializationActivityIntentFlags(statusProvider.getInitializationActivityIntentFlags());
			status.setInitializationParameters(statusProvider.getInitializationParameters());
		}

		return response;
	}

	@Override
	protected String[][] getAllowedPackages() {
		return ALLOWED_PACKAGES;
	}
}
