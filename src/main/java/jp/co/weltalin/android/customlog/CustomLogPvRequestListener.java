package jp.co.weltalin.android.customlog;

import jp.co.weltalin.customlogpv.YJPvRequestListener;

/**
 * Receives the phases of a page-view request made through CustomLogPvRequest.
 */
public interface CustomLogPvRequestListener extends YJPvRequestListener {
}
