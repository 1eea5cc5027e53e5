/*
 * Runs a remote load alongside a shared local flow, with one header deque shared by the local
 * filter and the remote collector. Each local state that passes the filter starts the remote
 * collector.
 */
package world.respect.datalayer.repository.flow

import io.ktor.http.Headers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState

internal suspend fun <Response, Data> collectRepoFlow(
    sharedLocal: Flow<DataLoadState<Data>>,
    remoteFlow: suspend FlowCollector<DataLoadState<Response>>.(DataLoadParams) -> Unit,
    dataLoadParams: DataLoadParams,
    remoteFlowState: MutableStateFlow<DataLoadState<Response>>,
    onRemoteUpdated: suspend (Response, Headers) -> Unit
) {
    // The same deque goes to both the filter and remoteCollector, so both work on one set of
    // headers.
    val remoteLoadedDeque = ArrayDeque<Headers>(LOADED_DEQUE_SIZE)

    val flow = RepoFlowFilter(sharedLocal = sharedLocal, remoteLoadedDeque = remoteLoadedDeque)

    // collectLatest cancels remote work begun for an earlier local state as soon as a newer one
    // passes the filter.
    flow.collectLatest(remoteCollector(
        remoteFlow, dataLoadParams, remoteFlowState, onRemoteUpdated, remoteLoadedDeque
    ))
}
