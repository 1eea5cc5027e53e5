/*
 * Checks the validation rules: isStillValid lets ETags decide when both sides have one, then
 * Last-Modified, otherwise false. It also checks that copyToValidateOnRemote turns stored headers
 * into If-None-Match and If-Modified-Since values.
 */
package world.respect.lib.dataloadstate.ext

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import world.respect.datalayer.repository.ext.copyToValidateOnRemote
import world.respect.lib.dataloadstate.DataLoadMetaInfo
import world.respect.lib.dataloadstate.DataLoadParams
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ValidationRulesTest {

    /**
     * Only non-null arguments become headers, so a missing one reads back as a null validator.
     */
    private fun headers(etag: String? = null, lastModified: String? = null) = Headers.build {
        etag?.let { append(HttpHeaders.ETag, it) }
        lastModified?.let { append(HttpHeaders.LastModified, it) }
    }

    private fun validators(etag: String? = null, lastModified: String? = null) =
        headers(etag, lastModified).responseETagAndLastModified()

    @Test
    fun isStillValidComparesETagFirstThenLastModified() {
        val older = "Wed, 21 Oct 2015 07:28:00 GMT"
        val newer = "Thu, 22 Oct 2015 07:28:00 GMT"

        assertTrue(isStillValid(validators(etag = "1"), validators(etag = "1")))
        // Both ETags are present and differ, so the equal Last-Modified values are never compared.
        assertFalse(isStillValid(validators("1", older), validators("2", older)))
        // There are no ETags; current is older than stored, so current <= stored holds.
        assertTrue(isStillValid(validators(lastModified = newer), validators(lastModified = older)))
        assertFalse(isStillValid(validators(lastModified = older), validators(lastModified = newer)))
        // ETag and Last-Modified each appear on only one side, so there is no pair to compare.
        assertFalse(isStillValid(validators(etag = "1"), validators(lastModified = older)))
    }

    @Test
    fun copyToValidateOnRemoteSendsLocalETagAndLastModified() {
        val params = DataLoadParams().copyToValidateOnRemote(
            DataLoadMetaInfo(headers("1", "Wed, 21 Oct 2015 07:28:00 GMT"))
        )

        // ifModifiedSince is the Last-Modified header parsed into milliseconds since the epoch.
        assertEquals(DataLoadParams(ifNoneMatch = "1", ifModifiedSince = 1445412480000L), params)
    }
}
