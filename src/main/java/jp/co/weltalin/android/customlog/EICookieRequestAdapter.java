/*
 * Forwards each YJPv request callback to the given CustomLogEICookieManagerListener, and does
 * nothing when that listener is null.
 */
package jp.co.weltalin.android.customlog;

import jp.co.weltalin.customlogpv.YJPvErrorInfo;
import jp.co.weltalin.customlogpv.YJPvRequestListener;

class EICookieRequestAdapter implements YJPvRequestListener {

	private final CustomLogEICookieManagerListener listener;

	EICookieRequestAdapter(CustomLogEICookieManagerListener listener) {
		this.listener = listener;
	}

	@Override
	public void requestFailed(YJPvErrorInfo yjPvErrorInfo) {
		if (listener != null) {
			// The YJPv error is converted into the listener's own error type before it is passed
			// on.
			listener.onGenerateFail(CustomLogEICookieManagerErrorInfo.fromYJPvErrorInfo(yjPvErrorInfo));
		}
	}

	@Override
	public void requestStart() {
		if (listener != null) {
			listener.onGenerateStart();
		}
	}

	@Override
	public void requestSuccess() {
		if (listener != null) {
			listener.onGenerateSuccess();
		}
	}

}
