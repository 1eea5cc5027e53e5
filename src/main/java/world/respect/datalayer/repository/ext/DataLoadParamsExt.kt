package world.respect.datalayer.repository.ext

import world.respect.lib.dataloadstate.DataLoadMetaInfo
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.ext.responseETagAndLastModified

/**
 * A copy of these params that asks remote for the data only if it changed since the version that
 * metaInfo describes (its ETag as If-None-Match, its Last-Modified as If-Modified-Since).
 */
fun DataLoadParams.copyToValidateOnRemote(metaInfo: DataLoadMetaInfo): DataLoadParams {
    // A missing ETag or Last-Modified leaves that validator null, so the request sends no
    // condition for it.
    val validators = metaInfo.headers.responseETagAndLastModified()
    return copy(ifNoneMatch = validators.etag, ifModifiedSince = validators.lastModified)
}
