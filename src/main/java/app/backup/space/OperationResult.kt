/*
 * Pairs the unique ids of operations that succeeded with the exceptions collected from those that
 * failed.
 */
package app.backup.space

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException

data class OperationResult(
    val operationSuccessUniqIdList: List<String>,
    val boxObjectExceptionList: List<BoxObjectException>
)
