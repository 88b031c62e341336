package app.media

/**
 * What a backup covers: the address book (stored as the "vcf" target), images and videos.
 */
enum class MediaCategory {
    ADDRESS_BOOK,
    IMAGE,
    VIDEO
}
