package world.respect.datalayer.repository.flow

import io.ktor.http.Headers
import kotlinx.coroutines.flow.FlowCollector
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.ext.isStillValid
import world.respect.lib.dataloadstate.ext.responseETagAndLastModified

/**
 * Wraps a FlowCollector and checks against remoteLoadedDeque. If the localstate has already been
 * overwritten by a newer version of the data from remote, then this data will be filtered out
 *
 */
class RepoFlowFilterCollector(
    private val downstream: FlowCollector<DataLoadState<*>>,
    private val remoteLoadedDeque: ArrayDeque<Headers>
): FlowCollector<DataLoadState<*>> {
    override suspend fun emit(value: DataLoadState<*>) {
        // ETag and Last-Modified of the local emission, read once so each deque entry is compared
        // against the same pair.
        val newLocalStateEtagAndLastModified = value.metaInfo.headers
            .responseETagAndLastModified()
        // A local value counts as stale if any remote response already loaded is still valid
        // against it; an empty deque lets every value through.
        val isStale = remoteLoadedDeque.any { prevRemoteHeaders ->
            isStillValid(
                prevRemoteHeaders.responseETagAndLastModified(),
                newLocalStateEtagAndLastModified
            )
        }

        // Stale values are dropped silently, so downstream only sees local states not superseded
        // by a remote load.
        if(!isStale) {
            downstream.emit(value)
        }
    }
}
