/*
 * Tests that asRepoFlow and its parts store a newer remote version once and emit it after the
 * local one. They also check that the remote request carries the local ETag as If-None-Match, that
 * RepoFlowFilter drops local states matching loaded headers, and that collectRepoFlow stores only
 * remote data that local should take. Most tests use runTest with runCurrent to run all queued
 * work before asserting.
 */
package world.respect.datalayer.repository.flow

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import world.respect.lib.dataloadstate.DataLoadMetaInfo
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataLoadingState
import world.respect.lib.dataloadstate.DataReadyState
import kotlin.test.Test
import kotlin.test.assertEquals

class RepoFlowTest {

    private fun ready(data: String, etag: String) =
        DataReadyState(data, DataLoadMetaInfo(headersOf(HttpHeaders.ETag, etag)))

    /**
     * The cast throws on a loading state, so an assertion fails loudly if one appears where data
     * was expected.
     */
    private fun DataLoadState<*>.data() = (this as DataReadyState<*>).data

    @Test
    fun asRepoFlowStoresNewerRemoteOnceAndEmitsItAfterLocal() = runTest {
        val local = MutableStateFlow<DataLoadState<String>>(ready("v1", "1"))
        val askedIfNoneMatch = mutableListOf<String?>()
        val updates = mutableListOf<String>()
        val received = mutableListOf<DataLoadState<String>>()

        // A flow over a MutableStateFlow does not complete, so it is collected in backgroundScope,
        // which runTest cancels at the end; toList fills received as states arrive.
        backgroundScope.launch {
            local.asRepoFlow(
                dataLoadParams = DataLoadParams(),
                remoteFlow = { params ->
                    askedIfNoneMatch += params.ifNoneMatch
                    flowOf(ready("v2", "2"))
                },
                onRemoteUpdated = { updates += it.data; local.value = it },
            ).toList(received)
        }
        // Runs every task queued at the current virtual time: the local emission, the remote load
        // and the local write in onRemoteUpdated.
        runCurrent()

        // The same data can arrive more than once, for example with a different remoteState, so
        // distinct checks only that v1 comes before v2.
        assertEquals(listOf("v1", "v2"), received.map { it.data() }.distinct())
        assertEquals(ready("v2", "2"), received.last().remoteState)
        // Storing v2 emits a new local state, and this checks that it does not store anything a
        // second time.
        assertEquals(listOf("v2"), updates)
        // A single request carries If-None-Match "1", the ETag of the first local state.
        assertEquals(listOf<String?>("1"), askedIfNoneMatch)
    }

    @Test
    fun asRepoFlowAsksRemoteForTheFirstLocalStateOnAMultiThreadedDispatcher() = runBlocking {
        // The remote collector subscribes after the client's has started the shared local flow
        repeat(300) {
            // Completes with the If-None-Match of the remote request; emptyFlow means the remote
            // emits nothing to store.
            val asked = CompletableDeferred<String?>()
            val client = launch(Dispatchers.Default) {
                flowOf(ready("v1", "1")).asRepoFlow(DataLoadParams(), { params ->
                    asked.complete(params.ifNoneMatch)
                    emptyFlow<DataLoadState<String>>()
                }, {}).collect()
            }
            // Fails with a timeout if the remote is not asked within 5000 ms in any of the 300
            // runs.
            assertEquals("1", withTimeout(5000) { asked.await() })
            // runBlocking waits for its child jobs, so the client is cancelled rather than left
            // collecting.
            client.cancel()
        }
    }

    @Test
    fun repoFlowFilterDropsLocalStatesThatALoadedRemoteResponseIsValidAgainst() = runTest {
        val local = flowOf(ready("a", "1"), ready("b", "2"))

        // With an empty deque both states pass; a deque holding headers with ETag "1" drops only
        // "a", the state with that ETag.
        assertEquals(listOf("a", "b"), RepoFlowFilter(local, ArrayDeque()).toList().map { it.data() })
        assertEquals(
            listOf("b"),
            RepoFlowFilter(local, ArrayDeque(listOf(headersOf(HttpHeaders.ETag, "1"))))
                .toList().map { it.data() }
        )
    }

    @Test
    fun collectRepoFlowStoresOnlyRemoteDataThatLocalShouldTake() = runTest {
        // The echo of a stored update starts no second load: its headers went into the deque
        for((remoteEtag, expectedUpdates) in listOf("2" to listOf("remote"), "1" to emptyList())) {
            // Case "2": the ETag differs from local "1", so the remote state is stored once; case
            // "1": local is still valid against it, so nothing is stored.
            val local = MutableStateFlow<DataLoadState<String>>(ready("v1", "1"))
            val remoteFlowState = MutableStateFlow<DataLoadState<String>>(DataLoadingState())
            val askedIfNoneMatch = mutableListOf<String?>()
            val updates = mutableListOf<String>()

            backgroundScope.launch {
                collectRepoFlow(
                    sharedLocal = local,
                    remoteFlow = { params ->
                        askedIfNoneMatch += params.ifNoneMatch
                        emit(ready("remote", remoteEtag))
                    },
                    dataLoadParams = DataLoadParams(),
                    remoteFlowState = remoteFlowState,
                    onRemoteUpdated = { data: String, headers: Headers ->
                        updates += data
                        local.value = DataReadyState(data, DataLoadMetaInfo(headers))
                    },
                )
            }
            runCurrent()

            // remoteFlowState holds the last remote state whether or not it was stored.
            assertEquals(ready("remote", remoteEtag), remoteFlowState.value)
            assertEquals(expectedUpdates, updates)
            // Either way there is one request, sent with the local ETag.
            assertEquals(listOf<String?>("1"), askedIfNoneMatch)
        }
    }
}
