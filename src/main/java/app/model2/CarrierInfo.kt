/*
 * An immutable pair of carrier flags with field-by-field equality, a matching hash and readable
 * text.
 */
package app.model2

/**
 * キャリア情報
 */
@Suppress("MemberVisibilityCanBePrivate")
class CarrierInfo(
    val isSoftbank: Boolean,
    val isYmobile: Boolean
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarrierInfo) return false

        if (this.isSoftbank != other.isSoftbank) return false
        if (this.isYmobile != other.isYmobile) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (isSoftbank) 1 else 0
        // Hash values are 0 for neither flag, 1 for only Ymobile, 31 for only Softbank and 32 for
        // both.
        result = 31 * result + (if (isYmobile) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "CarrierInfo(isSoftbank=$isSoftbank, isYmobile=$isYmobile)"
    }
}
