package dev.evrelix.core

/**
 * Runs one input at a time: reduce, commit the next revision, then hand the effects to the
 * executor. A failed commit keeps the state as it was, runs no effect and leaves its reason in
 * [failure].
 */
class EngineSession(
    private val store: StateStore,
    private val executor: EffectExecutor,
    loaded: StoredSnapshot? = null,
) {
    private var revision: Long? = loaded?.revision

    var state: AppState = loaded?.state ?: AppState()
        private set

    var failure: String? = null
        private set

    suspend fun accept(input: ReducerInput): AppState {
        val (next, effects) = Reducer(state).reduce(input)
        // Evidence is not saved, so a change of evidence alone needs no commit.
        if (next.copy(evidence = state.evidence) != state || revision == null) {
            val snapshot = StoredSnapshot((revision ?: -1L) + 1L, next)
            when (val commit = store.commit(revision, snapshot)) {
                StoreCommit.Committed -> revision = snapshot.revision
                is StoreCommit.Failed -> {
                    failure = commit.reason
                    return state
                }
            }
        }
        failure = null
        state = next
        effects.forEach { executor.execute(it) }
        return state
    }
}
