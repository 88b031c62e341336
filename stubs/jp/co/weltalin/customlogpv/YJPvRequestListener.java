// Stand-in for jp.co.weltalin.customlogpv.YJPvRequestListener of the maker's page-view SDK (not
// served by any registry). Implemented by EICookieRequestAdapter (and, through
// CustomLogPvRequest.setCustomLogPvRequestListener, by CustomLogPvRequestListener); called by
// the YJPvLibrary stand-in.
package jp.co.weltalin.customlogpv;

/**
 * The phases of one YJPvLibrary request. All three are called on the library's worker thread.
 */
public interface YJPvRequestListener {

    /**
     * The request is about to be sent.
     */
    void requestStart();

    /**
     * The server answered with a 2xx status.
     */
    void requestSuccess();

    /**
     * The request could not be sent or was refused.
     *
     * @param errorInfo what went wrong
     */
    void requestFailed(YJPvErrorInfo errorInfo);
}
