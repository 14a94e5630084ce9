/*
 * Immutable edits to a rung list; move and remove return the input list unchanged when an index is
 * out of range.
 */
package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.ladder.Rung

object LadderEdits {
    fun move(rungs: List<Rung>, index: Int, delta: Int): List<Rung> {
        val target = index + delta
        if (index !in rungs.indices || target !in rungs.indices) return rungs
        // Removing and then inserting at target shifts one rung, e.g. [A,B,C] with index 0 and
        // delta 1 gives [B,A,C].
        return rungs.toMutableList().also { it.add(target, it.removeAt(index)) }
    }

    fun remove(rungs: List<Rung>, index: Int): List<Rung> {
        if (index !in rungs.indices) return rungs
        return rungs.filterIndexed { i, _ -> i != index }
    }

    fun update(rungs: List<Rung>, index: Int, change: (Rung) -> Rung): List<Rung> =
        rungs.mapIndexed { i, rung -> if (i == index) change(rung) else rung }
}
