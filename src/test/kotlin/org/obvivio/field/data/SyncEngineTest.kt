package org.obvivio.field.data

import android.app.Application
import android.database.DatabaseUtils
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.startServices
import org.robolectric.RobolectricTestRunner
import stubserver.Refusal

/** The rules sync rests on, against the service stand-in: retry delays, the 401 pause, receipt checks. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = startServices()
    private val db = FieldDatabase(app)
    private val session = FieldApiClient(app).login(Programme.EPEP, "epep.trainer", "Epep#2026")
    private val id = db.saveForSync(session.owner, Programme.EPEP, RecordKind.COMPLETE_CLASS, JSONObject().put("classId", 5), null)

    @After fun close() { db.close(); services.close() }

    private fun sync() = runBlocking { SyncEngine(app).sync() }
    private fun state() = db.records(session.owner, Programme.EPEP).single().state
    /**
     * Milliseconds until the next attempt; longForQuery reads only the first row, so this relies
     * on the single queued record.
     */
    private fun waitsFor() = DatabaseUtils.longForQuery(db.readableDatabase, "SELECT next_attempt_at FROM queue", null) - System.currentTimeMillis()

    @Test fun aFailedSendWaitsLongerEachAttempt() {
        services.field.actions["sync"] = { throw Refusal(503, "Busy", "BUSY") }
        assertTrue(sync().retryNeeded)
        assertEquals(DeliveryState.PENDING, state())
        // The 25–30 s window allows for time that passes between setting the delay and this read.
        assertTrue(waitsFor() in 25_000..30_000)
        // Not due yet: nothing is sent.
        assertEquals(0, sync().synced)
        // retry lets the record be sent now. With the services closed the send fails again, and
        // the second wait of 55–60 s is double the first.
        db.retry(session.owner, id)
        services.close()
        assertTrue(sync().retryNeeded)
        assertTrue(waitsFor() in 55_000..60_000)
        assertEquals(256 * 60_000L, SyncPolicy.retryDelay(12))
        assertEquals(24 * 60 * 60_000L, SyncPolicy.retryDelay(1, 3 * 24 * 60 * 60_000L))
    }

    @Test fun aRefusedTokenPausesItsSessionAndItsWork() {
        services.fieldTokens.clear()
        assertEquals(1, sync().requiresSignIn)
        assertEquals(DeliveryState.AUTH_REQUIRED, state())
        assertTrue(FieldSessionStore(app).current(Programme.EPEP)!!.paused)
        // Repeating the sync changes nothing while the session stays paused.
        assertEquals(1, sync().requiresSignIn)
        assertEquals(DeliveryState.AUTH_REQUIRED, state())
    }

    @Test fun aReceiptForOtherContentKeepsTheRecordBlocked() {
        // The service stores the record, but its reply breaks off: only a receipt check can settle it.
        services.sync.cutReplies.set(1)
        assertEquals(1, sync().needsReview)
        assertTrue(db.canReconcile(session.owner, id))
        // Changing the queued request's classId from 5 to 6 makes the local content differ from
        // what the service stored.
        db.writableDatabase.execSQL("UPDATE queue SET request = replace(request, '\"classId\":5', '\"classId\":6')")
        assertTrue(runBlocking { SyncEngine(app).reconcile(session.owner, id) }.startsWith("The server result differs"))
        assertEquals(DeliveryState.NEEDS_REVIEW, state())
    }
}
