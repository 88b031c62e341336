/*
 * Holds eight Box membership flags as one immutable value, with hand-written equality, hashing and
 * text. equals and hashCode read the flags in the same order, so objects that compare equal also
 * hash equal.
 */
package app.model2

/**
 * Boxの会員情報
 */
@Suppress("MemberVisibilityCanBePrivate")
class BoxMemberInfo(
    val isPremiumUser: Boolean,
    val isYbbStandardUser: Boolean,
    val isYbbPremiumUser: Boolean,
    val isTokuhodaiUser: Boolean,
    val isYmobileUser: Boolean,
    val isSmartLoginUser: Boolean,
    val isIosBackupUser: Boolean,
    val isAndroidBackupUser: Boolean
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any other type, including null, is unequal.
        if (other !is BoxMemberInfo) return false

        // Two eight-element flag lists in declaration order are equal exactly when every flag
        // matches.
        return listOf(
            this.isPremiumUser,
            this.isYbbStandardUser,
            this.isYbbPremiumUser,
            this.isTokuhodaiUser,
            this.isYmobileUser,
            this.isSmartLoginUser,
            this.isIosBackupUser,
            this.isAndroidBackupUser,
        ) == listOf(
            other.isPremiumUser,
            other.isYbbStandardUser,
            other.isYbbPremiumUser,
            other.isTokuhodaiUser,
            other.isYmobileUser,
            other.isSmartLoginUser,
            other.isIosBackupUser,
            other.isAndroidBackupUser,
        )
    }

    override fun hashCode(): Int {
        val booleans = listOf(
            this.isPremiumUser,
            this.isYbbStandardUser,
            this.isYbbPremiumUser,
            this.isTokuhodaiUser,
            this.isYmobileUser,
            this.isSmartLoginUser,
            this.isIosBackupUser,
            this.isAndroidBackupUser,
        )
        // Each flag acts as a base-31 digit, with the first flag most significant. All false gives
        // 0, only isAndroidBackupUser gives 1, and only isIosBackupUser gives 31. Large sums wrap
        // on Int overflow.
        return booleans.fold(0) { acc, value -> acc * 31 + (if (value) 1 else 0) }
    }

    override fun toString(): String {
        return "BoxMemberInfo(isPremiumUser=$isPremiumUser, isYbbStandardUser=$isYbbStandardUser, " +
            "isYbbPremiumUser=$isYbbPremiumUser, isTokuhodaiUser=$isTokuhodaiUser, isYmobileUser=$isYmobileUser, " +
            "isSmartLoginUser=$isSmartLoginUser, isIosBackupUser=$isIosBackupUser, " +
            "isAndroidBackupUser=$isAndroidBackupUser)"
    }
}
