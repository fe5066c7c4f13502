package org.obvivio.field

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.obvivio.field.data.SyncEngine
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A9–A11: class evidence, participants and scheme registrations, reschedules, against the stand-in (stubs/server/EvidenceDesk.kt). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class EvidenceTest {
    @Test
    fun smClassEvidenceOnTheClassPage() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        click(activity, "Live Class")
        tap(activity, "Open class")
        assertShown(activity, "Photos: 0 / 3    Video: 0 / 1")
        tap(activity, "📷 Take Photo")
        cameraTakesPhoto(activity)
        assertShown(activity, "1 photos selected")
        tap(activity, "Submit Photos")
        assertShown(activity, "Class evidence saved on this device")
        // A video longer than a minute is refused; a short one is kept.
        tap(activity, "Choose Video")
        picks(activity, file(activity, "long.mp4"), seconds = 75)
        assertShown(activity, "Choose a video of at most 60 seconds.")
        tap(activity, "Choose Video")
        picks(activity, file(activity, "class.mp4"))
        assertShown(activity, "class.mp4")
        tap(activity, "Submit Video")
        assertShown(activity, "Choose Video")
        tap(activity, "Choose document")
        picks(activity, file(activity, "attendance.jpg"))
        assertShown(activity, "attendance.jpg")
        tap(activity, "Submit Document")
        assertShown(activity, "Choose document")
        syncNow(activity)
        val evidence = services.field.actions.getValue("class_details")(stubserver.Call(JSONObject().put("classId", 5011), "", services.fieldTokens.values.first())) as JSONObject
        assertEquals(listOf("Photo", "Video", "SignedAttendance"), evidence.rows("evidence").map { it.getString("type") })
        // Opened again, the class shows what the service holds; a photo removed goes once synced.
        openClass(activity)
        assertShown(activity, "Photos: 1 / 3    Video: 1 / 1")
        tap(activity, "Remove")
        clickInDialog("Remove")
        assertShown(activity, "Delete class media saved on this device")
        syncNow(activity)
        openClass(activity)
        assertShown(activity, "Photos: 0 / 3    Video: 1 / 1")
        settle(activity)
    }

    @Test
    fun bocwClassMediaAsTheWorkspaceShowsIt() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.UPBOCW)
        val page = ClassStates(activity, Programme.UPBOCW, 5011, 501)
        val records = mutableStateOf(page.records())
        activity.setContent {
            val scope = rememberCoroutineScope()
            fun queued(kind: RecordKind, payload: JSONObject) = scope.launch { queue(activity, { records.value = page.records() }, page.current, page.detail, page.db, page.owner, page.message, kind, payload) }
            PageColumn {
                BocwMediaGallery(activity, page.db, page.owner, page.detail.value ?: JSONObject(), records.value, page.downloaded.longValue, null, true, false,
                    { queued(RecordKind.EVIDENCE, it) }) { queued(RecordKind.MEDIA_DELETE, it) }
            }
        }
        tap(activity, "Video")
        tap(activity, " Choose video")
        picks(activity, file(activity, "site.mp4"))
        tap(activity, " Save media")
        assertShown(activity, "Pending sync")
        page.sync()
        records.value = page.records()
        assertShown(activity, "Videos 1 / 1")
        assertEquals("Video", page.detail.value!!.rows("evidence").single().getString("evidenceType"))
        tap(activity, "Delete")
        clickInDialog("Delete")
        assertShown(activity, "Delete · Pending sync")
        page.sync()
        records.value = page.records()
        assertShown(activity, "Videos 0 / 1")
        // The sync's UPBOCW refresh asks for a bootstrap this stand-in lacks and would retry into the next test.
        WorkManager.getInstance(activity).cancelAllWork()
    }

    @Test
    fun participantsAndSchemeRegistrations() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        val page = ClassStates(activity, Programme.SM, 5011, 501)
        page.load()
        val rules = page.detail.value!!.rows("participantFields")
        val labels = rules.associate { it.getString("key") to it.getString("label") }
        val values = mutableStateMapOf("name" to "Kiran Pal", "idNumber" to "4321")
        val editing = mutableStateOf<JSONObject?>(null)
        val photo = mutableStateOf<JSONObject?>(null)
        val formKey = mutableIntStateOf(0)
        val save: suspend (JSONObject, String, String?) -> Unit = { payload, base, localId ->
            queueParticipant(payload, base, localId ?: UUID.randomUUID().toString(), activity, {}, page.current, page.detail, page.db, page.owner, page.message)
        }
        val action: suspend (RecordKind, JSONObject, String) -> Unit = { kind, payload, base -> page.record(kind, payload, base) }
        fun form() = refused { saveParticipant(values, rules, save, labels, editing, photo, formKey) }
        // A mandatory field left empty, then the photo, refuse the participant with the form's messages.
        assertEquals("Mobile number is required.", form())
        values["mobile"] = "9876543210"
        assertEquals("Participant photo is required.", form())
        runBlocking { importParticipantPhoto(mutableStateOf(false), activity, Uri.fromFile(file(activity, "kiran.jpg")), photo, mutableStateOf("")) }
        assertEquals(null, form())
        editing.value = page.detail.value!!.rows("participants")[1]
        values.putAll(mapOf("name" to "Sunita Devi Verma", "mobile" to "9123456780", "idNumber" to ""))
        runBlocking { pickPhoto(activity, Uri.fromFile(file(activity, "sunita.jpg")), photo) }
        assertEquals(null, form())
        runBlocking { deleteParticipant(action, page.detail.value!!.rows("participants")[2], mutableStateOf(null)) }
        page.sync()
        val people = page.detail.value!!.rows("participants")
        assertEquals(listOf("Ramesh Yadav", "Sunita Devi Verma", "Kiran Pal"), people.map { it.getString("name") })
        assertTrue(people.last().getString("photoPath").startsWith("/media/"))

        // A scheme registration needs its screenshot; a second one of the scheme waits for the first to sync.
        val review = ClassStates(activity, Programme.SM, 7101, 501)
        val person = JSONObject().put("id", 1).put("name", "Ramesh Yadav")
        val scheme = mutableStateOf("1")
        val number = mutableStateOf("PEN-20261234")
        val screenshot = mutableStateOf<JSONObject?>(null)
        val registration: suspend (RecordKind, JSONObject, String) -> Unit = { kind, payload, base -> review.record(kind, payload, base) }
        fun submit() = refused { submitSchemeRegistration(review.records(), person, registration, scheme, number, mutableStateOf(null), screenshot) }
        assertEquals("Attach confirmation screenshot.", submit())
        runBlocking { importSchemeScreenshot(activity, Uri.fromFile(file(activity, "receipt.jpg")), screenshot) }
        assertEquals(null, submit())
        number.value = "PEN-20269999"
        runBlocking { importSchemeScreenshot(activity, Uri.fromFile(file(activity, "again.jpg")), screenshot) }
        assertEquals("This scheme already has a pending registration. Check Sync before adding another.", submit())
        review.sync()
        val registered = review.detail.value!!.rows("registrations").single()
        assertEquals("********1234", registered.getString("numberMasked"))
        runBlocking { deleteRegistration(registration, person, registered, mutableStateOf(null)) }
        review.sync()
        assertEquals(0, review.detail.value!!.rows("registrations").size)
        settle(activity)
    }

    @Test
    fun rescheduleClassesPreviewedThenSubmitted() = runApp { services, controller ->
        val activity = controller.get()
        signInWithPin(services, activity, Programme.SM)
        val page = ClassStates(activity, Programme.SM, 5011, 501)
        val today = LocalDate.now()
        val date = mutableStateOf(today.plusDays(3).toString())
        val reason = mutableStateOf("")
        val remarks = mutableStateOf("no")
        val remaining = mutableStateOf(true)
        val error = mutableStateOf("")
        val plan = mutableStateOf<JSONObject?>(null)
        fun preview() = runBlocking { submitReschedule({ fetchReschedulePreview(FieldApiClient(activity), Programme.SM, it) }, mutableStateOf(false), error, date, reason, remarks, 5011, remaining, plan) }
        preview()
        assertEquals("Choose a reason.", error.value)
        reason.value = "Other unforeseen circumstances"
        preview()
        assertEquals("Explain the reason in at least five characters.", error.value)
        remarks.value = "Venue flooded"
        preview()
        val entries = plan.value!!.rows("reschedulePlan")
        assertEquals(listOf(5011 to today.plusDays(3).toString(), 5012 to today.plusDays(4).toString()), entries.map { it.getInt("classId") to it.getString("newDate") })
        runBlocking { page.record(RecordKind.RESCHEDULE_CLASS, rescheduleEntryInput(5011, date, remaining, reason, remarks).put("reschedulePlan", plan.value!!.getJSONArray("reschedulePlan")), "") }
        page.sync()
        val later = ClassStates(activity, Programme.SM, 5012, 501).apply { load() }
        assertEquals(today.plusDays(4).toString(), later.detail.value!!.getJSONObject("class").getString("classDate"))
        settle(activity)
    }

    private fun openClass(activity: MainActivity) {
        tap(activity, "Home")
        tap(activity, "Live Class")
        tap(activity, "Open class")
    }

    private fun syncNow(activity: MainActivity) {
        click(activity, "Home")
        openSync(activity)
        tap(activity, "Sync now")
        assertShown(activity, "Sync checked")
    }
}

/** The states a class's page keeps (the class row, its details, the messages) for class [classId] of [programme]. */
private class ClassStates(val activity: MainActivity, val programme: Programme, val classId: Int, batchId: Int) {
    val db = FieldDatabase(activity)
    val owner = FieldSessionStore(activity).current(programme)!!.owner
    val current = mutableStateOf<JSONObject?>(JSONObject().put("classId", classId).put("batchId", batchId))
    val detail = mutableStateOf<JSONObject?>(null)
    val downloaded = mutableLongStateOf(0L)
    val message = mutableStateOf("")

    fun records() = db.records(owner, programme)

    fun load() {
        detail.value = FieldApiClient(activity).request(programme, "class_details", JSONObject().put("classId", classId))
        downloaded.longValue = System.currentTimeMillis()
    }

    suspend fun record(kind: RecordKind, payload: JSONObject, base: String) = queueRecord(kind, payload, base, activity, {}, current, detail, db, owner, message)

    /** Syncs as the sync check does, then reads the class again. */
    fun sync() {
        runBlocking { SyncEngine(activity).sync() }
        load()
    }
}

/** The message [block] is refused with, or null when it passes. */
private fun refused(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

/** A file on the device, as a picker would offer it. */
fun file(activity: Activity, name: String): File = File(activity.cacheDir, name).apply {
    outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** The document picker the app opened returns [file]; a video lasts [seconds]. */
fun picks(activity: Activity, file: File, seconds: Int = 20) {
    val uri = Uri.fromFile(file)
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Taps the control that shows [text] in the dialog the screen opened. */
fun clickInDialog(text: String) {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    val root = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ViewRootForTest>().single().semanticsOwner.unmergedRootSemanticsNode
    all(root).first { node -> SemanticsActions.OnClick in node.config && all(node).any { text in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
}
