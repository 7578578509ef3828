/*
 * Drives a task through a fixed event sequence, appending each event to the TaskJournal and then
 * passing it to the ActionLogger. startTask records acceptance. step plans, guardrail-checks,
 * executes and verifies one ToolCall. resume finishes a step that stopped after validation or
 * execution. Sequence numbers come from the highest seqNo already journaled, and step and resume
 * throw IllegalStateException when the journal has no record for the task.
 */
package com.miviren.synapse.agent

import com.miviren.synapse.core.ErrorEvidence
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.TaskBudget
import com.miviren.synapse.core.TaskEvent
import com.miviren.synapse.core.TaskRecord
import com.miviren.synapse.core.TaskState
import com.miviren.synapse.core.ToolCall
import com.miviren.synapse.core.UserIntent
import com.miviren.synapse.journal.TaskJournal
import com.miviren.synapse.safety.ActionLogger
import com.miviren.synapse.safety.GuardrailValidator
import com.miviren.synapse.verifier.Verifier
import kotlinx.coroutines.CancellationException

/**
 * Core state engine handling deterministic state transitions.
 */
class AgentLoop(
    private val journal: TaskJournal,
    private val toolBroker: ToolBroker,
    private val verifier: Verifier,
    private val guardrailValidator: GuardrailValidator,
    private val actionLogger: ActionLogger
) {
    /**
     * If a record already exists the call returns without appending, so repeating it for the same
     * taskId adds no second Accepted event.
     */
    suspend fun startTask(taskId: String, intent: UserIntent, budget: TaskBudget) {
        if (journal.getTaskRecord(taskId) != null) return
        val evt = TaskEvent.Accepted(taskId, 0, intent, budget)
        journal.append(evt)
        actionLogger.log(evt)
    }

    suspend fun step(taskId: String, step: ToolCall) {
        val record = journal.getTaskRecord(taskId) ?: throw IllegalStateException("Task $taskId not found")
        // Numbering continues after the highest seqNo. For example, events 0 to 3 give Planned 4,
        // Validated 5, Executed 6 and Verified 7, or Planned 4 and Failed 5 when blocked. An empty
        // event list starts at 1.
        var nextSeqNo = (record.events.maxOfOrNull { it.seqNo } ?: 0) + 1

        val planned = TaskEvent.Planned(taskId, nextSeqNo++, step)
        journal.append(planned)
        actionLogger.log(planned)

        // A blocked step ends with Failed right after Planned, so no Validated event is written
        // and the tool never runs.
        if (!guardrailValidator.isAllowed(step)) {
            val failed = TaskEvent.Failed(taskId, nextSeqNo++, "Blocked by Safety Guardrails")
            journal.append(failed)
            actionLogger.log(failed)
            return
        }

        val validated = TaskEvent.Validated(taskId, nextSeqNo++, step)
        journal.append(validated)
        actionLogger.log(validated)

        // A thrown tool error becomes ErrorEvidence, so an Executed and a Verified event are still
        // appended. A cancelled step stops here instead.
        val evidence = try {
            toolBroker.execute(step)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorEvidence(e.message ?: "Unknown error", "Execution failed")
        }

        val executed = TaskEvent.Executed(taskId, nextSeqNo++, evidence)
        journal.append(executed)
        actionLogger.log(executed)

        // The intent comes from the record read at the start of step, not from a re-read after the
        // appends above.
        val isSuccess = verifier.verify(evidence, record.intent)
        val verified = TaskEvent.Verified(taskId, nextSeqNo++, isSuccess)
        journal.append(verified)
        actionLogger.log(verified)
    }

    /**
     * Chooses work by record.state. VALIDATED re-runs the last Planned step, EXECUTED only
     * verifies, and any other state appends nothing.
     */
    suspend fun resume(taskId: String): TaskRecord {
        val record = journal.getTaskRecord(taskId) ?: throw IllegalStateException("Task $taskId not found")
        if (record.state == TaskState.VALIDATED) {
            // last() throws NoSuchElementException if no Planned event is present.
            val lastPlanned = record.events.filterIsInstance<TaskEvent.Planned>().last()
            var nextSeqNo = (record.events.maxOf { it.seqNo }) + 1

            // Cancellation propagates here as in step, and any other exception becomes
            // ErrorEvidence.
            val evidence = try {
                toolBroker.execute(lastPlanned.step)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ErrorEvidence(e.message ?: "Unknown error", "Execution failed")
            }
            val executed = TaskEvent.Executed(taskId, nextSeqNo++, evidence)
            journal.append(executed)
            actionLogger.log(executed)

            val isSuccess = verifier.verify(evidence, record.intent)
            val verified = TaskEvent.Verified(taskId, nextSeqNo++, isSuccess)
            journal.append(verified)
            actionLogger.log(verified)
        } else if (record.state == TaskState.EXECUTED) {
            var nextSeqNo = (record.events.maxOf { it.seqNo }) + 1

            // Reuses the evidence stored in the most recent Executed event without calling the
            // tool again.
            val lastExec = record.events.filterIsInstance<TaskEvent.Executed>().last()
            val isSuccess = verifier.verify(lastExec.evidence, record.intent)
            val verified = TaskEvent.Verified(taskId, nextSeqNo++, isSuccess)
            journal.append(verified)
            actionLogger.log(verified)
        }

        // The journal is re-read so the returned record includes the events appended above.
        return journal.getTaskRecord(taskId)!!
    }
}
