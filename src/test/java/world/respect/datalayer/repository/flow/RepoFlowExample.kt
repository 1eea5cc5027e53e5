/*
 * Runs asRepoFlow over a local MutableStateFlow that holds ETag "1" and a remote that answers with
 * ETag "2", printing each state the client receives. onRemoteUpdated writes the remote state into
 * localDatabase, so the local flow then emits the newer version. Collection ends at the first
 * state whose data equals the remote data.
 */
package world.respect.datalayer.repository.flow

import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import world.respect.lib.dataloadstate.DataLoadMetaInfo
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataReadyState

/**
 * Example of a caller of asRepoFlow: a MutableStateFlow stands in for the local database and an
 * in-memory value for the remote API. Run with: mvn -q test-compile exec:java
 */
fun main() = runBlocking {
    // The only header is the ETag, so isStillValid compares ETags; "1" and "2" differ, so the
    // remote version counts as newer than local.
    fun version(data: String, etag: String) =
        DataReadyState(data, DataLoadMetaInfo(headersOf(HttpHeaders.ETag, etag)))

    val localDatabase = MutableStateFlow<DataLoadState<String>>(version("first version", "1"))
    val remoteApi = version("newer version", "2")

    localDatabase.asRepoFlow(
        dataLoadParams = DataLoadParams(),
        remoteFlow = { params ->
            println("remote asked with If-None-Match: ${params.ifNoneMatch}")
            flowOf(remoteApi)
        },
        onRemoteUpdated = { localDatabase.value = it },
    ).onEach {
        // remoteState is the remote load's state, which combineWithRemote puts beside the local
        // state; any state other than ready prints as loading.
        val remote = it.remoteState
        println("client received: ${(it as? DataReadyState)?.data} " +
            "(ETag ${it.metaInfo.headers[HttpHeaders.ETag]}), remote: " +
            if(remote is DataReadyState) "ready (${remote.data})" else "loading")
    }.first { (it as? DataReadyState)?.data == remoteApi.data }
    // runBlocking returns its block's last value, so without Unit main would return the state from
    // first and not have the Unit type an entry point needs.
    Unit
}
