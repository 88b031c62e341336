package account

/**
 * Upload cap of an unlimited plan, as the box API reports it under "cap": the bytes still allowed
 * to upload (-1 when unknown) and the cap's ttl.
 */
data class Cap(
    val remaining: Long,
    val capTtl: Long
)
