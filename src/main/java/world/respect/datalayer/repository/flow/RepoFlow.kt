package world.respect.datalayer.repository.flow

import io.ktor.http.Headers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

import world.respect.datalayer.repository.ext.copyToValidateOnRemote
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataLoadingState
import world.respect.lib.dataloadstate.DataReadyState
import world.respect.lib.dataloadstate.ext.combineWithRemote
import world.respect.lib.dataloadstate.ext.isStillValid
import world.respect.lib.dataloadstate.ext.responseETagAndLastModified
import world.respect.lib.dataloadstate.ext.takeIfShouldUpdateLocal

/**
 * Bound used when trimming the remembered remote headers; the deque can hold one more entry than
 * this value.
 */
const val LOADED_DEQUE_SIZE = 4

/**
 * Given a flow from the local database,filter it down and emit to the client. If the local data is
 * out of date it will also fetch from remote and (if received) update the local database. This may
 * result in receiving an update from the local database shortly after a remote update.
 *
 * @param dataLoadParams the DataLoadParams that will be passed to the local flow. Note: if
 *        different than the DataLoadParams passed to the remote Flow, the async function that
 *        will receive the update must take care to store it in a different way (e.g. store it
 *        by etag and last modified time rather than ID)
 * @param remoteFlow a function that when called on a DataLoadParams results in a flow that will load
 *        the data from remote (e.g. API/HTTP). E.g. { DataLoadParams ->
 *        repo.getSessionsFromApi(dataLoadParams = it) }
 * @param onRemoteUpdated a function called if the remote data is determined to be more up-to-date
 *        than the local data. This will normally just pass the remote data to the local database
 *        e.g. {repo.insertSessionsToLocal(it) }
 */
fun <T, R> Flow<DataLoadState<T>>.asRepoFlow(
    dataLoadParams: DataLoadParams,
    remoteFlow: (DataLoadParams) -> Flow<DataLoadState<R>>,
    onRemoteUpdated: suspend (DataReadyState<R>) -> Unit,
): Flow<DataLoadState<T>> = channelFlow {
    // Starts as loading so the combined output can emit local data before any remote result
    // arrives.
    val remoteFlowState = MutableStateFlow<DataLoadState<R>>(DataLoadingState())

    // Shared so that both collectors below read one upstream local flow instead of subscribing
    // twice. Replays the latest value for the collector that subscribes second.
    val sharedLocal = this@asRepoFlow
        .shareIn(this, SharingStarted.Lazily, replay = 1)
        .distinctUntilChanged { old: DataLoadState<T>, newState: DataLoadState<T> ->
            isStillValid(
                old.metaInfo.headers.responseETagAndLastModified(),
                newState.metaInfo.headers.responseETagAndLastModified()
            )
        }

    // Every change to either local or remote state re-emits the merged result to the client.
    launch {
        sharedLocal.combine(remoteFlowState) { local, remote ->
            combineWithRemote(local, remote)
        }.collect {
            send(it)
        }
    }

    launch {
        // Newest remote headers sit at the front. It is touched only from this coroutine, so it
        // needs no locking.
        val remoteLoadedDeque = ArrayDeque<Headers>()

        // Skip local emissions that only reflect data recently loaded from remote
        sharedLocal.distinctUntilChanged { old, newState ->
            remoteLoadedDeque.any {
                // A local emission counts as unchanged when its etag and last-modified match any
                // recently stored remote response. This stops a local write from triggering
                // another remote fetch.
                isStillValid(
                    it.responseETagAndLastModified(),
                    newState.metaInfo.headers.responseETagAndLastModified()
                )
            }
        }.collectLatest { localState ->

            remoteFlow(
                dataLoadParams.copyToValidateOnRemote(localState.metaInfo)
            ).collect { remoteState ->

                remoteFlowState.value = remoteState

                // Null when the remote state should not overwrite local data, so nothing is stored
                // or remembered.
                val remoteUpdateReceivedState = remoteState.takeIfShouldUpdateLocal(localState)
                if(remoteUpdateReceivedState != null) {
                    // With the check placed before addFirst, the deque never exceeds five entries:
                    // at size 5 the oldest is dropped, then the new one is added, bringing it back
                    // to 5.
                    if(remoteLoadedDeque.size > LOADED_DEQUE_SIZE) {
                        remoteLoadedDeque.removeLast()
                    }

                    // Recorded before onRemoteUpdated writes locally, so the local emission of
                    // that write is already filtered out.
                    remoteLoadedDeque.addFirst(
                        remoteState.metaInfo.headers
                    )

                    onRemoteUpdated(remoteUpdateReceivedState)
                }
            }
        }
    }
}
