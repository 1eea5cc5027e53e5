package world.respect.lib.dataloadstate.ext

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataLoadingState
import world.respect.lib.dataloadstate.DataReadyState

/**
 * The validators of a response: its ETag and its Last-Modified in milliseconds since the epoch.
 */
data class ETagAndLastModified(
    val etag: String?,
    val lastModified: Long?,
)

/**
 * An absent header gives a null field. Last-Modified is parsed from an HTTP date into milliseconds
 * since the epoch.
 */
fun Headers.responseETagAndLastModified() = ETagAndLastModified(
    etag = get(HttpHeaders.ETag),
    lastModified = get(HttpHeaders.LastModified)?.fromHttpToGmtDate()?.timestamp,
)

/**
 * True when data with the current validators is the same version as, or not newer than, the
 * stored one. An ETag on both sides decides; else Last-Modified on both sides; else there is
 * nothing to compare and it is not valid.
 */
fun isStillValid(stored: ETagAndLastModified, current: ETagAndLastModified): Boolean {
    /**
     * The ETag decides even when the dates agree: different ETags with equal Last-Modified are not
     * valid.
     */
    if(stored.etag != null && current.etag != null)
        return stored.etag == current.etag

    if(stored.lastModified != null && current.lastModified != null)
        /**
         * Equal dates count as valid, and so does a current date older than the stored one.
         */
        return current.lastModified <= stored.lastModified

    /**
     * Reached when no validator is on both sides, so remote ready data is then always taken.
     */
    return false
}

/**
 * This state as a DataReadyState when it is one and the local data is not still valid against it
 * (so local should store it), else null.
 */
fun <R> DataLoadState<R>.takeIfShouldUpdateLocal(localState: DataLoadState<*>): DataReadyState<R>? {
    // A remote state that is still loading never updates local.
    return (this as? DataReadyState<R>)?.takeIf {
        !isStillValid(
            localState.metaInfo.headers.responseETagAndLastModified(),
            it.metaInfo.headers.responseETagAndLastModified()
        )
    }
}

/**
 * The local state, its data and metaInfo unchanged, with the remote state beside it.
 */
fun <T> combineWithRemote(local: DataLoadState<T>, remote: DataLoadState<*>): DataLoadState<T> {
    return when(local) {
        is DataReadyState -> local.copy(remoteState = remote)
        is DataLoadingState -> local.copy(remoteState = remote)
    }
}
