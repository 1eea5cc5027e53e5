/*
 * Wraps the shared local flow so each collection goes through RepoFlowFilterCollector, checked
 * against the remote headers deque.
 */
package world.respect.datalayer.repository.flow

import io.ktor.http.Headers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import world.respect.lib.dataloadstate.DataLoadState

class RepoFlowFilter(
    private val sharedLocal: Flow<DataLoadState<*>>,
    private val remoteLoadedDeque: ArrayDeque<Headers>,
): Flow<DataLoadState<*>> {

    override suspend fun collect(collector: FlowCollector<DataLoadState<*>>) {
        // Each collect call makes a new collector, but all of them read the same deque instance.
        sharedLocal.collect(RepoFlowFilterCollector(collector, remoteLoadedDeque))
    }



}
