/*
 * Keeps one shared device ID among apps signed with the same key by binding to
 * CustomLogDataShareService in each such package. fetchDuid() runs once per instance; if the local
 * DuidStore has no ID, bindGetConnections() binds to every package. Each get callback reads that
 * package's ID and timestamp. When the last callback arrives, the oldest ID is kept, or a random
 * one is made if none was found. The get bindings are then released, and requestSetDuid() binds
 * again to write that ID and timestamp to every package. The pending counters, duid and
 * duidTimestamp are shared by the callbacks and the synchronized methods.
 */
package jp.co.weltalin.android.customlog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DuidServiceManager {

	private Context context = null;
	private List<DuidGetConnection> getConnections = null;
	private List<DuidSetConnection> setDuidConnections = null;
	/**
	 * An empty duid means no ID has been chosen yet.
	 */
	private String duid = "";
	/**
	 * Zero means fetchDuid() has not run; after it runs this holds the fetch start time or the
	 * older remote timestamp adopted in its place.
	 */
	private long duidTimestamp = 0L;
	private DuidStore duidProvider = null;
	private ICustomLogDataShareService shareService = null;
	private int pendingGetCount = 0; // DUID 取得中の非同期呼び出し数
	private int pendingSetCount = 0; // DUID 保存中の非同期呼び出し数

	private class DuidGetConnection implements ServiceConnection {

		private DuidServiceManager owner;

		void setOwner(DuidServiceManager owner) {
			this.owner = owner;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				// The counter goes down first, so it shows how many replies are still outstanding.
				pendingGetCount--;
				shareService = ICustomLogDataShareService.Stub.asInterface(iBinder);
				String duid = "";
				long duidTimestamp = 0L;
				try {
					Map<String, String> response = shareService.getDuid();
					duid = response.get("yssens_duid");
					// A missing or non-numeric timestamp throws and is only logged, leaving the
					// timestamp at 0, so that ID is not adopted below.
					duidTimestamp = Long.valueOf(response.get("yssens_duid_timestamp"));
				} catch (Exception e) {
					CustomLogUtil.logException("CustomLogGetDuidConnection.onServiceConnected", e);
				}
				// An empty reply while others are pending changes nothing; the decision is left to
				// a later callback.
				if (!CustomLogUtil.isNotEmpty(duid) && (pendingGetCount > 0)) {
					return;
				}
				if (CustomLogUtil.isNotEmpty(duid)) {
					// The oldest ID wins: with a current timestamp of 1700 and a remote one of
					// 1500, the remote ID and 1500 are adopted, and a remote 1800 is ignored.
					if (duidTimestamp != 0L && duidTimestamp < DuidServiceManager.this.duidTimestamp) {
						CustomLogUtil.logDebug("DUID取得: " + duid);
						DuidServiceManager.this.duid = duid;
						DuidServiceManager.this.duidTimestamp = duidTimestamp;
					}
				}
				// Only the last outstanding reply finishes the round.
				if (pendingGetCount <= 0 && owner != null) {
					if (DuidServiceManager.this.duid.equals("")) {
						// When no package offered an ID, a random one is made and keeps the
						// fetch-time timestamp.
						DuidServiceManager.this.duid = CustomLogUtil.generateRandomId();
						CustomLogUtil.logDebug("DUID新規作成: " + DuidServiceManager.this.duid);
					}
					owner.unbindGetConnections();
					// The chosen ID is written back to every same-signature package so they agree.
					owner.requestSetDuid(DuidServiceManager.this.duid, DuidServiceManager.this.duidTimestamp);
				}
			} catch (Exception e) {
				CustomLogUtil.logException("CustomLogGetDuidConnection.onServiceConnected", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			shareService = null;
		}
	}

	/**
	 * Setting the list to null makes a repeat call a no-op.
	 */
	synchronized void unbindGetConnections() {
		if (getConnections == null) {
			return;
		}
		for (DuidGetConnection conn : getConnections) {
			context.unbindService(conn);
		}
		getConnections = null;
	}

	private class DuidSetConnection implements ServiceConnection {
		private String duid;
		private long duidTimestamp;
		private DuidServiceManager owner;

		DuidSetConnection(String duid, long duidTimestamp) {
			this.duid = duid;
			this.duidTimestamp = duidTimestamp;
		}

		void setOwner(DuidServiceManager owner) {
			this.owner = owner;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				shareService = ICustomLogDataShareService.Stub.asInterface(iBinder);
				try {
					shareService.setDuid(duid, duidTimestamp);
				} catch (Exception e) {
					CustomLogUtil.logException("CustomLogSetDuidConnection.onServiceConnected", e);
				}
				pendingSetCount--;
				if (pendingSetCount <= 0 && owner != null) {
					owner.unbindSetConnections();
				}
			} catch (Exception e) {
				CustomLogUtil.logException("CustomLogSetDuidConnection.onServiceConnected", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			shareService = null;
		}
	}

	synchronized void requestSetDuid(String duid, long duidTimestamp) {
		// Nothing is written without an ID and a non-zero timestamp.
		if (!CustomLogUtil.isNotEmpty(duid) || duidTimestamp == 0L) return;

		// The count restarts for this round and counts only bindings that succeed.
		pendingSetCount = 0;

		List<String> packageNames = CustomLogUtil.getSameSignaturePackages(context);
		setDuidConnections = new ArrayList<DuidSetConnection>();
		for (String pkg : packageNames) {
			DuidSetConnection conn = new DuidSetConnection(duid, duidTimestamp);
			conn.setOwner(this);
			Intent intent = new Intent(CustomLogDataShareService.class.getName());
			intent.setClassName(pkg, CustomLogDataShareService.class.getName());
			boolean result = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			if (result) {
				setDuidConnections.add(conn);
				pendingSetCount++;
			} else {
				// A bind that returned false is still released with unbindService and is not
				// counted.
				context.unbindService(conn);
			}
		}
	}

	synchronized void unbindSetConnections() {
		if (setDuidConnections == null) {
			return;
		}
		for (DuidSetConnection conn : setDuidConnections) {
			context.unbindService(conn);
		}
		setDuidConnections = null;
	}

	synchronized void bindGetConnections() {

		pendingGetCount = 0;

		List<String> packageNames = CustomLogUtil.getSameSignaturePackages(context);
		getConnections = new ArrayList<DuidGetConnection>();
		for (String pkg : packageNames) {
			DuidGetConnection conn = new DuidGetConnection();
			conn.setOwner(this);
			Intent intent = new Intent(CustomLogDataShareService.class.getName());
			intent.setClassName(pkg, CustomLogDataShareService.class.getName());
			boolean result = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			if (result) {
				getConnections.add(conn);
				pendingGetCount++;
			} else {
				context.unbindService(conn);
			}
		}
	}

	synchronized void fetchDuid() {
		// A non-zero timestamp shows the lookup already ran, so this instance fetches only once.
		if (duidTimestamp != 0L) {
			return;
		}
		// Set before the lookup, this time is the baseline that remote timestamps must be older
		// than to be adopted.
		duidTimestamp = System.currentTimeMillis();
		String storedDuid = duidProvider.getDuid();
		// A stored ID is only logged here, and other apps are asked only when the store returns an
		// empty string.
		if (storedDuid.equals("")) {
			// 保存済みの DUID が無ければ他アプリから取得する
			bindGetConnections();
		} else {
			CustomLogUtil.logDebug("DUID保持済み: " + storedDuid);
		}
	}

	DuidServiceManager(Context context) {
		this.context = context;
		this.duidProvider = new DuidStore(context);
	}
}
