package app.model2

/**
 * 購入の承認に使うパラメータ
 * @param receiptJson レシートの JSON 文字列
 * @param signature 署名
 */
data class AcknowledgePurchaseParams(
    val receiptJson: String,
    val signature: String
)
