package world.respect.lib.dataloadstate

/**
 * Parameters of a load. ifNoneMatch (an ETag) and ifModifiedSince (milliseconds since the epoch)
 * are the validators that a remote request should send as If-None-Match and If-Modified-Since.
 */
data class DataLoadParams(
    val ifNoneMatch: String? = null,
    val ifModifiedSince: Long? = null,
)
