/*
 * Represents a MIME type as lowercased main and sub parts joined by a slash. The private
 * constructor lets only nested classes, such as the image and video categories, extend it.
 * Equality and hashing use only the joined string.
 */
package app.model2

/**
 * メディアの種別
 */
abstract class MediaType private constructor(
    mainType: String,
    subType: String
) {

    private val mainType: String
    private val subType: String
    private val mimeType: String

    init {
        // Neither part may contain "/", because the slash is added when building mimeType.
        require(mainType.contains("/") == false)
        require(subType.contains("/") == false)
        this.mainType = mainType.lowercase()
        this.subType = subType.lowercase()
        this.mimeType = "${this.mainType}/${this.subType}"
    }

    /**
     * メディアカテゴリ
     */
    sealed class MediaCategory private constructor(
        mainType: String,
        subType: String
    ) : MediaType(
        mainType = mainType,
        subType = subType
    ) {

        /**
         * 画像タイプ
         */
        class ImageType(subType: String = "*") : MediaCategory(
            mainType = "image",
            subType = subType
        )

        /**
         * 動画タイプ
         */
        class VideoType(subType: String = "*") : MediaCategory(
            mainType = "video",
            subType = subType
        )

    }

    override fun toString(): String {
        return "${super.toString()} (mainType='$mainType', subType='$subType', mimeType='$mimeType')"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is MediaType) return false
        return other.mimeType == this.mimeType
    }

    override fun hashCode(): Int {
        return this.mimeType.hashCode()
    }

    companion object

}
