/*
 * Builds string-keyed parameter maps and link log lists for restore-status analytics, using static
 * helpers with no shared state. buildStatusParams is the base map of act, typ and uniqid.
 * buildFailParams extends it, and the restore-fail and sys-stop builders feed it codes that
 * toFileErrorCode, toSysErrorCode and mediaTypeOf translate from integers. Optional strings are
 * added only when non-empty and counts only when positive. Each create method builds one named
 * module with fixed links set to "0" and returns what the inherited listOf makes of it.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.analytics.LogListUtils;
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

class RestoreStatusLogs extends LogListUtils {
    /**
     * "act" is always "complete"; each count above zero adds its key, and zero or negative counts
     * leave it out. The two Ad counts store "ng" rather than the number. Example: (0,3,0,1,0,0,2)
     * gives act=complete, er_nf_pt=3, er_ot_ad=ng, er_ot_lp=2.
     */
    static HashMap<String, String> completeStatusParams(
            int errCntNfAd, int errCntNfPt, int errCntNfMv, int errCntOtAd, int errCntOtPt, int errCntOtMv, int errCntOtLp) {
        HashMap<String, String> errParams = new HashMap<>();
        errParams.put("act", "complete");
        if (errCntNfAd > 0) {
            errParams.put("er_nf_ad", "ng");
        }
        if (errCntNfPt > 0) {
            errParams.put("er_nf_pt", String.valueOf(errCntNfPt));
        }
        if (errCntNfMv > 0) {
            errParams.put("er_nf_mv", String.valueOf(errCntNfMv));
        }
        if (errCntOtAd > 0) {
            errParams.put("er_ot_ad", "ng");
        }
        if (errCntOtPt > 0) {
            errParams.put("er_ot_pt", String.valueOf(errCntOtPt));
        }
        if (errCntOtMv > 0) {
            errParams.put("er_ot_mv", String.valueOf(errCntOtMv));
        }
        if (errCntOtLp > 0) {
            errParams.put("er_ot_lp", String.valueOf(errCntOtLp));
        }
        return errParams;
    }
    /**
     * Null type and id are both dropped by TextUtils.isEmpty, so the map holds only "act".
     */
    static HashMap<String, String> buildActParams(String act) {
        return buildStatusParams(act, null, null);
    }
    /**
     * TextUtils.isEmpty treats null and "" alike, so either value skips its key; act is put even
     * when null.
     */
    static HashMap<String, String> buildStatusParams(String act, String type, String uniqid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("act", act);
        if (!TextUtils.isEmpty(type)) {
            params.put("typ", type);
        }
        if (!TextUtils.isEmpty(uniqid)) {
            params.put("uniqid", uniqid);
        }
        return params;
    }

    /**
     * errcod is always present, even for 0, while fail_st, errmsg and lst_st appear only when
     * non-empty.
     */
    private static HashMap<String, String> buildFailParams(String act, String type, String uniqId, String failCode, int errCode, String errMsg, String mediaType) {
        HashMap<String, String> params = buildStatusParams(act, type, uniqId);
        if (!TextUtils.isEmpty(failCode)) {
            params.put("fail_st", failCode);
        }
        params.put("errcod", String.valueOf(errCode));
        if (!TextUtils.isEmpty(errMsg)) {
            params.put("errmsg", errMsg);
        }
        if (!TextUtils.isEmpty(mediaType)) {
            params.put("lst_st", mediaType);
        }
        return params;
    }
    /**
     * type2 is translated twice, into fail_st and lst_st. Example: type2=8 gives fail_st=file_lost
     * and lst_st=mov; type2=5 gives fail_st=no_file and no lst_st, because mediaTypeOf returns
     * null.
     */
    static HashMap<String, String> buildRestoreFailParams(String type, String uniqId, int errCode, String errMsg, int type2) {
        return buildFailParams("rst_fail", type, uniqId, toFileErrorCode(type2), errCode, errMsg, mediaTypeOf(type2));
    }
    /**
     * One errCode yields both the raw errcod and the fail_st category, and lst_st is never set.
     * Example: errCode=3 gives fail_st=ntwk and errcod=3.
     */
    static HashMap<String, String> buildSysStopParams(String type, String uniqId, int errCode, String errMsg) {
        return buildFailParams("sys_stop", type, uniqId, toSysErrorCode(errCode), errCode, errMsg, null);
    }

    /**
     * Unlike the other builders, this returns Map<String, Object> and stores stat as the Integer 1
     * or 0, not a string.
     */
    static Map<String, Object> buildStatParams(String act, boolean stat) {
        Map<String, Object> params = new HashMap<>();
        params.put("act", act);
        params.put("stat", stat ? 1 : 0);
        return params;
    }

    /**
     * Unlisted values, including 0 and negatives, become "other"; 7, 8 and 9 share file_lost and
     * differ only through mediaTypeOf.
     */
    private static String toFileErrorCode(int type) {
        String ret;
        switch (type) {
            case 5:
                ret = "no_file";
                break;
            case 4:
                ret = "fail_folder";
                break;
            case 3:
            case 6:
                ret = "fail_pathdata";
                break;
            case 7:
            case 8:
            case 9:
                ret = "file_lost";
                break;
            case 10:
                ret = "unzip";
                break;
            default:
                ret = "other";
                break;
        }
        return ret;
    }

    /**
     * Several codes share a category, for example 81 and 301 both give fail_folder; anything
     * unlisted gives "other".
     */
    private static String toSysErrorCode(int errCode) {
        String ret;
        switch (errCode) {
            case 500:
                ret = "svr";
                break;
            case 401:
                ret = "write_file";
                break;
            case 91:
                ret = "no_meta";
                break;
            case 92:
                ret = "unzip";
                break;
            case 302:
                ret = "over_storage";
                break;
            case 2:
            case 3:
            case 6:
                ret = "ntwk";
                break;
            case 81:
            case 301:
                ret = "fail_folder";
                break;
            default:
                ret = "other";
                break;
        }
        return ret;
    }

    /**
     * @return null for error types other than lost files
     */
    private static String mediaTypeOf(int errFileType) {
        String ret;
        // Only 7, 8 and 9 give a value, the same values toFileErrorCode maps to file_lost, so
        // lst_st only ever accompanies fail_st=file_lost.
        switch (errFileType) {
            case 7:
                ret = "pic";
                break;
            case 8:
                ret = "mov";
                break;
            case 9:
                ret = "json";
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * The subtype is read only when the type is "image". Example: ("image", "live_photo") gives
     * photo_l, while ("image", null) gives photo. An unknown or null type gives null, because
     * equals is called on the literal.
     */
    static String mediaKindOf(String cminf_typ
            , String cminf_sub_typ) {
        String ret;
        if ("vcf".equals(cminf_typ)) {
            ret = "adrs";
        } else if ("image".equals(cminf_typ)) {
            if ("live_photo".equals(cminf_sub_typ)) {
                ret = "photo_l";
            } else {
                ret = "photo";
            }
        } else if ("video".equals(cminf_typ)) {
            ret = "mv";
        } else if ("meta".equals(cminf_typ)) {
            ret = "meta";
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Module "cls" with one link, btn, set to "0".
     */
    static CustomLogList<CustomLogMap> createClsLogList() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("cls");
        creator.addLinks("btn", "0");
        return listOf(creator.get());
    }

    static CustomLogList<CustomLogMap> createStopLogs() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("stop");
        creator.addLinks("btn", "0");
        return listOf(creator.get());
    }

    /**
     * Links are added in order start, then stop, each with value "0".
     */
    static CustomLogList<CustomLogMap> createStopDialogLogs() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rt_stop_dlg");
        creator.addLinks("start", "0");
        creator.addLinks("stop", "0");

        return listOf(creator.get());
    }

    static CustomLogList<CustomLogMap> createConfirmDialogLogs() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("ab_cnf_dlg");
        creator.addLinks("rstr", "0");
        creator.addLinks("cancel", "0");

        return listOf(creator.get());
    }

    static CustomLogList<CustomLogMap> createRecnfDialogLogs() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("ab_recnf_dlg");
        creator.addLinks("rstr", "0");
        creator.addLinks("stop", "0");

        return listOf(creator.get());
    }

    static CustomLogList<CustomLogMap> createSkipDialogLogs() {
        CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rt_skip_dlg");
        creator.addLinks("lnk", "0");
        creator.addLinks("close", "0");

        return listOf(creator.get());
    }
}
