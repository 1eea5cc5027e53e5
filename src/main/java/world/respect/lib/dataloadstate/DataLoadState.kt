package world.respect.lib.dataloadstate

import io.ktor.http.Headers

/**
 * Meta information of a state: the headers of the response (or the stored copy of it) that the
 * data came from, which carry its ETag and Last-Modified.
 */
data class DataLoadMetaInfo(
    val headers: Headers = Headers.Empty,
)

/**
 * The state of loading data of type T. remoteState is the state of the remote load beside it, set
 * by combineWithRemote.
 */
sealed class DataLoadState<T> {
    abstract val metaInfo: DataLoadMetaInfo
    abstract val remoteState: DataLoadState<*>?
}

/**
 * A state with no data. Its default metaInfo has empty headers, so it has no validators and is
 * never still valid against remote data.
 */
data class DataLoadingState<T>(
    override val metaInfo: DataLoadMetaInfo = DataLoadMetaInfo(),
    override val remoteState: DataLoadState<*>? = null,
) : DataLoadState<T>()

data class DataReadyState<T>(
    val data: T,
    override val metaInfo: DataLoadMetaInfo = DataLoadMetaInfo(),
    override val remoteState: DataLoadState<*>? = null,
) : DataLoadState<T>()
