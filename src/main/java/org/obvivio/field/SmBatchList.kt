/*
 * Renders the batch overview: it takes the "batches", "classes" and "financialYears" lists from
 * the overview JSON through rows, filters batches by search text, status and class date range,
 * sorts them by urgency rank, and shows five per page under group headings. Filter, menu and page
 * state is held locally in remembered state. Data loading stays with the caller: picking a year or
 * tapping refresh calls onRefresh with a year id, and a new overview sends the list back to the
 * first page. Tapping a class row or the manage button passes that JSON object to onOpenClass or
 * onManage, and smBatchDate parses class dates for the range filter.
 */
package org.obvivio.field

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Podcasts
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Class overview: a filterable, paged list of batches grouped by urgency,
 * each showing its classes.
 */
@Composable
fun SmBatchList(overview: JSONObject, busy: Boolean, onRefresh: (Int) -> Unit, onManage: (JSONObject) -> Unit, onOpenClass: (JSONObject) -> Unit) {
    // Filter and paging state survives recomposition but is local to this composable, so it is
    // lost when the screen leaves the composition.
    var search by remember { mutableStateOf("") }
    // Holds one of the five status menu options; "All" turns the status check off.
    var status by remember { mutableStateOf("All") }
    var statusMenu by remember { mutableStateOf(false) }
    var yearMenu by remember { mutableStateOf(false) }
    // Zero-based page index; it can briefly point past the last page after the list shrinks, so
    // every read clamps it with coerceAtMost.
    var page by remember { mutableIntStateOf(0) }
    // A null bound is open-ended; with both bounds null the date filter passes every batch.
    var fromDate by remember { mutableStateOf<LocalDate?>(null) }
    var toDate by remember { mutableStateOf<LocalDate?>(null) }
    val context = LocalContext.current
    val batches = rows(overview, "batches")
    val classes = rows(overview, "classes")

    // A class belongs to a batch when its batchId equals the batch id, both read with optInt,
    // which gives 0 when the key is missing.
    fun classesFor(batch: JSONObject) = classes.filter { it.optInt("batchId") == batch.optInt("id") }
    // A lower rank means more urgent; the sort and the labels list both rely on ranks 0 to 5
    // mapping to label indices in that order.
    fun rank(batch: JSONObject): Int {
        val rowsForBatch = classesFor(batch)
        // Catch-up case: a class scheduled for today, past day 1, with some earlier day already
        // Closed. Example: day 3 Scheduled with daysFromToday 0 and day 1 Closed gives rank 0; if
        // day 1 were Running instead, the batch falls to rank 1.
        val catchup = rowsForBatch.any { current ->
            current.optString("status") == "Scheduled" && current.optInt("daysFromToday", 999) == 0 &&
                current.optInt("day") > 1 && rowsForBatch.any { prior ->
                    prior.optInt("day") < current.optInt("day") && prior.optString("status") == "Closed"
                }
        }
        return when {
            catchup -> 0
            // The default of 999 means a class with no daysFromToday is never treated as today.
            rowsForBatch.any { it.optString("status") == "Scheduled" && it.optInt("daysFromToday", 999) == 0 } -> 1
            rowsForBatch.any { it.optString("status") == "Running" } -> 2
            // Closed classes count as pending entries here, the same way the "Entries pending"
            // status filter treats them.
            rowsForBatch.any { it.optString("status") in listOf("Closed", "Entries pending") } -> 3
            // A Completed batch is only checked after its class states, so a scheduled-today,
            // running or pending class still ranks it higher; everything else lands on 4.
            batch.optString("status") == "Completed" -> 5
            else -> 4
        }
    }
    // A batch is kept only when the text, status and date checks all pass.
    val filtered = batches.filter { batch ->
        val text = search.isBlank() || listOf("title", "venue", "programme").any { batch.optString(it).contains(search, ignoreCase = true) }
        // "Completed" tests the batch's own status, while every other option tests whether any of
        // its classes has that status.
        val state = status == "All" || when (status) {
            "Entries pending" -> classesFor(batch).any { it.optString("status") in listOf("Closed", "Entries pending") }
            "Completed" -> batch.optString("status") == status
            else -> classesFor(batch).any { it.optString("status") == status }
        }
        // The batch passes if at least one class date lies inside the inclusive range; a class
        // whose date does not parse never passes while a bound is set.
        val dateRange = fromDate == null && toDate == null || classesFor(batch).any { current ->
            val date = smBatchDate(current.optString("date"))
            date != null && (fromDate == null || !date.isBefore(fromDate)) && (toDate == null || !date.isAfter(toDate))
        }
        text && state && dateRange
    }.sortedWith(compareBy<JSONObject> { rank(it) })
    // Index of the last page at five per page: 11 batches give 10 / 5 = 2, so three pages; zero
    // batches give -1 / 5, which truncates to 0.
    val totalPages = ((filtered.size - 1) / 5).coerceAtLeast(0)
    // Resets to the first page when any filter or the data changes; this runs after the
    // composition that saw the change, which is why the page is clamped below.
    LaunchedEffect(search, status, fromDate, toDate, overview) { page = 0 }

    SmSectionHeader("Class Overview", Icons.Outlined.Podcasts)
    OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Search") }, leadingIcon = { Icon(Icons.Outlined.Search, null) })
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            OutlinedButton({ yearMenu = true }, Modifier.fillMaxWidth(), enabled = !busy) {
                // Shows the name of the year whose id matches financialYearId, or placeholder text
                // when none matches.
                val currentName = rows(overview, "financialYears").firstOrNull { it.optInt("id") == overview.optInt("financialYearId") }?.optString("name") ?: "Financial year"
                Text(currentName); Icon(Icons.Outlined.ArrowDropDown, null)
            }
            DropdownMenu(yearMenu, { yearMenu = false }) {
                // Choosing a year clears the date range before asking the caller to reload that
                // year.
                rows(overview, "financialYears").forEach { year -> DropdownMenuItem({ Text(year.optString("name")) }, { yearMenu = false; fromDate = null; toDate = null; onRefresh(year.getInt("id")) }) }
            }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Stays enabled while busy because it only changes local filter state.
            OutlinedButton({ statusMenu = true }, Modifier.fillMaxWidth()) { Text(status); Icon(Icons.Outlined.ArrowDropDown, null) }
            DropdownMenu(statusMenu, { statusMenu = false }) {
                listOf("All", "Scheduled", "Running", "Entries pending", "Completed").forEach { option ->
                    DropdownMenuItem({ Text(option) }, { status = option; statusMenu = false })
                }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The true pass draws the lower bound button and the false pass the upper one.
        listOf(true, false).forEach { isFrom ->
            OutlinedButton(
                onClick = {
                    val initial = (if (isFrom) fromDate else toDate) ?: LocalDate.now()
                    DatePickerDialog(context, { _, year, month, day ->
                        val selected = LocalDate.of(year, month + 1, day)
                        // Keeps from no later than to by moving the other bound onto the new date
                        // whenever the two would cross.
                        if (isFrom) { fromDate = selected; if (toDate != null && toDate!!.isBefore(selected)) toDate = selected }
                        else { toDate = selected; if (fromDate != null && fromDate!!.isAfter(selected)) fromDate = selected }
                    }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
                },
                modifier = Modifier.weight(1f)
            ) { Text((if (isFrom) "From: " else "To: ") + ((if (isFrom) fromDate else toDate)?.toString() ?: ""), fontSize = 11.sp) }
        }
        // Changing these keys also sends the page back to the first through the effect above.
        IconButton({ search = ""; status = "All"; fromDate = null; toDate = null }) { Icon(Icons.Outlined.Clear, "Clear filters") }
        // Reloads the year currently shown rather than a chosen one.
        IconButton({ onRefresh(overview.optInt("financialYearId")) }, enabled = !busy) { Icon(Icons.Outlined.Refresh, "Refresh") }
    }
    // The empty message is held back while busy so it does not show during a reload.
    if (filtered.isEmpty() && !busy) Text("No batches match these filters.")
    // A plain local reset on every composition; -1 forces a heading before the first batch of each
    // page.
    var currentGroup = -1
    val labels = listOf("Continue multi-day batches today", "Batches scheduled today", "Batches with a running class", "Batches with pending entries", "Scheduled batches", "Completed batches")
    // Renders at most five batches from the clamped page.
    filtered.drop(page.coerceAtMost(totalPages) * 5).take(5).forEach { batch ->
        val group = rank(batch)
        // Sorting keeps each rank together, so a heading is printed once per group on a page.
        if (group != currentGroup) {
            Text(labels[group], fontSize = 13.sp, fontWeight = FontWeight.Bold)
            currentGroup = group
        }
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), color = Color(0xFFF4F7FA), border = BorderStroke(1.dp, Color(0xFFD6E0E9))) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFEAF0F6)) {
                    Row(Modifier.fillMaxWidth().padding(9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(batch.optString("title"), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // The badge colour follows the batch status: Running, Completed, or
                        // anything else.
                        val stateColor = when (batch.optString("status")) { "Running" -> SmYellow; "Completed" -> SmGreen; else -> SmBlue }
                        Surface(shape = RoundedCornerShape(16.dp), color = stateColor) { Text(batch.optString("status"), Modifier.padding(horizontal = 7.dp, vertical = 3.dp), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = if (batch.optString("status") == "Running") navy else Color.White) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { Icon(Icons.Outlined.MenuBook, null, Modifier.size(16.dp)); Text(batch.optString("programme"), fontSize = 12.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { Icon(Icons.Outlined.LocationOn, null, Modifier.size(16.dp)); Text(batch.optString("venue"), fontSize = 12.sp) }
                Text("👥 ${batch.optInt("participants")} participants    ✓ ${batch.optInt("registrations")} registrations", color = SmBlue, fontSize = 12.sp)
                Text("${batch.optInt("completed")} of ${batch.optInt("total")} classes completed", color = teal, fontSize = 11.sp)
                // paidLocked also disables every class row below.
                if (batch.optBoolean("paidLocked")) Text("Paid / Locked", color = SmRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Lists all of the batch's classes, whatever the status or date filters.
                classesFor(batch).forEach { row ->
                    val rowState = row.optString("status")
                    val color = Color(
                        when (rowState) {
                            "Running" -> 0xFFFFF3CD
                            "Completed" -> 0xFFD1E7DD
                            "Closed" -> 0xFFFFF3CD
                            else -> 0xFFCFE2FF
                        }
                    )
                    // A class opens only when not busy and the batch is not paid or locked, and
                    // only if it is Running, Closed, Completed or Entries pending, or is scheduled
                    // for today.
                    val canOpen = !busy && !batch.optBoolean("paidLocked") && (rowState in listOf(
                        "Running",
                        "Closed",
                        "Completed",
                        "Entries pending"
                    ) ||
                        row.optInt("daysFromToday", 999) == 0)
                    // The clickable Surface passes the class JSON unchanged to onOpenClass.
                    Surface(
                        { onOpenClass(row) },
                        Modifier.fillMaxWidth(),
                        enabled = canOpen,
                        shape = RoundedCornerShape(8.dp),
                        color = color
                    ) {
                        Row(
                            Modifier.padding(9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement
                                .Start
                        ) {
                            Column(
                                Modifier.weight(1f)
                            ) {
                                Text("Class ${row.optInt("day")} · ${row.optString("date")} · $rowState", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // Closed and Entries pending share one prompt; only a class in
                                // another state that cannot be opened shows its date as "Available
                                // on".
                                Text(when (rowState) { "Completed" -> "View completed class"; "Running" -> "Continue class"; "Entries pending", "Closed" -> "Finish pending entries"; else -> if (canOpen) "Open class" else "Available on ${row.optString("date")}" }, fontSize = 11.sp)
                            }
                            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp))
                        }
                    }
                }
                // Manage is blocked while busy but not by paidLocked.
                OutlinedButton({ onManage(batch) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Manage batch") }
            }
        }
    }
    // The pager appears only when there is more than one page.
    if (filtered.size > 5) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ page-- }, enabled = page > 0) { Text("Previous") }
        // Shows a one-based page number from the clamped index against the page count.
        Text("Page ${page.coerceAtMost(totalPages) + 1} / ${totalPages + 1}", fontSize = 12.sp)
        TextButton({ page++ }, enabled = page < totalPages) { Text("Next") }
    }
}
/**
 * Tries the patterns in order on the first ten characters and returns the first that parses, or
 * null if none does; because only ten characters are read, a value with trailing time text still
 * parses, and the lazy sequence stops after the first match.
 */
private fun smBatchDate(value: String): LocalDate? = sequenceOf("yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy")
    .mapNotNull { runCatching { LocalDate.parse(value.take(10), DateTimeFormatter.ofPattern(it)) }.getOrNull() }
    .firstOrNull()
