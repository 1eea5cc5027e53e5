package world.respect.datalayer.repository.flow

import io.ktor.http.Headers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import world.respect.datalayer.repository.ext.copyToValidateOnRemote
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.ext.takeIfShouldUpdateLocal

/**
 * The action run for each filtered local state: runs the remote load validated against that local
 * state, puts each remote state into remoteFlowState and, where remote has data that local should
 * take, remembers its headers at the front of remoteLoadedDeque, then passes it to onRemoteUpdated.
 */
internal fun <Response> remoteCollector(
    remoteFlow: suspend FlowCollector<DataLoadState<Response>>.(DataLoadParams) -> Unit,
    dataLoadParams: DataLoadParams,
    remoteFlowState: MutableStateFlow<DataLoadState<Response>>,
    onRemoteUpdated: suspend (Response, Headers) -> Unit,
    remoteLoadedDeque: ArrayDeque<Headers>,
): suspend (DataLoadState<*>) -> Unit = { localState ->
    FlowCollector<DataLoadState<Response>> { remoteState ->
        remoteFlowState.value = remoteState

        // remoteFlowState takes every remote state, even ones that local already has; only a newer
        // ready state goes further.
        val remoteUpdate = remoteState.takeIfShouldUpdateLocal(localState)
        if(remoteUpdate != null) {
            // This check runs before adding, so the deque holds at most LOADED_DEQUE_SIZE + 1
            // headers, newest first.
            if(remoteLoadedDeque.size > LOADED_DEQUE_SIZE) {
                remoteLoadedDeque.removeLast()
            }
            // Added before onRemoteUpdated so that when the stored data comes back through local,
            // its headers are already here and it starts no second remote load.
            remoteLoadedDeque.addFirst(remoteUpdate.metaInfo.headers)

            onRemoteUpdated(remoteUpdate.data, remoteUpdate.metaInfo.headers)
        }
    }.remoteFlow(dataLoadParams.copyToValidateOnRemote(localState.metaInfo))
}
