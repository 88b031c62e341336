package app.ult

import android.content.Context
import android.telephony.TelephonyManager
import app.system.SimInfo

/**
 * Reads the carrier from the SIM's operator code (MCC+MNC) and service provider name. SoftBank
 * SIMs carry 440-20; Y!mobile SIMs carry 440-00, or 440-20 with the provider name Y!mobile.
 */
class UltClientImpl(context: Context) : SimInfo {

    private val context: Context = context.applicationContext

    private fun telephony(): TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    private fun simOperator(): String = telephony()?.simOperator.orEmpty()

    private fun simOperatorName(): String = telephony()?.simOperatorName.orEmpty()

    private fun isYmobileName(): Boolean =
        simOperatorName().replace(" ", "").contains("Y!mobile", ignoreCase = true)

    override fun isSoftbank(): Boolean = simOperator() == MCC_MNC_SOFTBANK && !isYmobileName()

    override fun isYmobile(): Boolean =
        simOperator() == MCC_MNC_YMOBILE || (simOperator() == MCC_MNC_SOFTBANK && isYmobileName())

    companion object {
        private const val MCC_MNC_SOFTBANK = "44020"
        private const val MCC_MNC_YMOBILE = "44000"
    }
}
