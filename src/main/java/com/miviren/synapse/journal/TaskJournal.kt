/*
 * Stores task events as JSON rows and rebuilds a task's record by replaying them. append
 * serializes each event with a Moshi adapter that tags subtypes with a "type" label. getTaskRecord
 * reads a task's rows, orders them by seqNo, drops unparsable ones and folds the rest into a
 * TaskRecord seeded from the first Accepted event. sweepOrphans reuses that rebuild to find and
 * delete tasks that cannot be restored.
 */
package com.miviren.synapse.journal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.miviren.synapse.core.ErrorEvidence
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.SnapshotEvidence
import com.miviren.synapse.core.TaskEvent
import com.miviren.synapse.core.TaskRecord
import com.miviren.synapse.core.TaskState
import com.miviren.synapse.core.TextEvidence
import com.miviren.synapse.data.local.JournalDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TaskJournal(private val dao: JournalDao) {

    private val evidenceAdapter = PolymorphicJsonAdapterFactory.of(Evidence::class.java, "type")
        .withSubtype(TextEvidence::class.java, "text")
        .withSubtype(SnapshotEvidence::class.java, "snapshot")
        .withSubtype(ErrorEvidence::class.java, "error")

    /**
     * These labels are written into each payload under "type"; on read, an unlisted label makes
     * fromJson throw, which getTaskRecord catches.
     */
    private val eventAdapter = PolymorphicJsonAdapterFactory.of(TaskEvent::class.java, "type")
        .withSubtype(TaskEvent.Accepted::class.java, "accepted")
        .withSubtype(TaskEvent.Planned::class.java, "planned")
        .withSubtype(TaskEvent.Validated::class.java, "validated")
        .withSubtype(TaskEvent.Executed::class.java, "executed")
        .withSubtype(TaskEvent.Observed::class.java, "observed")
        .withSubtype(TaskEvent.Verified::class.java, "verified")
        .withSubtype(TaskEvent.Failed::class.java, "failed")
        .withSubtype(TaskEvent.Cancelled::class.java, "cancelled")

    /**
     * The polymorphic factories sit ahead of the reflective Kotlin factory, so the TaskEvent and
     * Evidence base types resolve through their labels while concrete subtypes use reflection.
     */
    private val moshi = Moshi.Builder()
        .add(evidenceAdapter)
        .add(eventAdapter)
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private val jsonAdapter: JsonAdapter<TaskEvent> = moshi.adapter(TaskEvent::class.java)

    suspend fun append(event: TaskEvent): Long = withContext(Dispatchers.IO) {
        val json = jsonAdapter.toJson(event)
        // eventType holds the class simple name, such as Accepted, not the JSON label; reading
        // ignores this column and relies only on the payload.
        val entity = JournalEventEntity(
            taskId = event.taskId,
            seqNo = event.seqNo,
            eventType = event.javaClass.simpleName,
            payloadJson = json
        )
        dao.insertEvent(entity)
    }

    /**
     * Returns null when the task has no parsable rows or none of them is an Accepted event.
     */
    suspend fun getTaskRecord(taskId: String): TaskRecord? = withContext(Dispatchers.IO) {
        // sortedBy is stable, so rows sharing a seqNo keep the order the DAO returned them in.
        val events = dao.getEventsForTask(taskId)
            .sortedBy { it.seqNo }
            .mapNotNull { entity ->
                try {
                    // A row that fails to parse is logged and skipped instead of failing the whole
                    // rebuild.
                    val parsed = jsonAdapter.fromJson(entity.payloadJson)
                    println("Parsed event: $parsed from json: ${entity.payloadJson}")
                    parsed
                } catch (e: Exception) {
                    println("Failed to parse event from json: ${entity.payloadJson}. Error: ${e.message}")
                    null
                }
            }

        if (events.isEmpty()) return@withContext null

        // Re-derive by folding from ACCEPTED
        val firstAccepted = events.filterIsInstance<TaskEvent.Accepted>().firstOrNull() ?: return@withContext null
        
        var record = TaskRecord(
            taskId = taskId,
            intent = firstAccepted.intent,
            state = TaskState.ACCEPTED,
            budget = firstAccepted.budget
        )

        // The seeding Accepted event is applied here too, together with every other parsed event
        // in seqNo order.
        for (event in events) {
            record = record.applyEvent(event)
        }

        record
    }

    /**
     * Deletes the rows of every task that getTaskRecord cannot rebuild and returns how many tasks
     * were removed.
     */
    suspend fun sweepOrphans(): Int = withContext(Dispatchers.IO) {
        // Each task id triggers a full rebuild, so the cost grows with the total number of journal
        // rows.
        val orphans = dao.getAllTaskIds().filter { getTaskRecord(it) == null }
        orphans.forEach { dao.deleteEventsForTask(it) }
        orphans.size
    }
}
