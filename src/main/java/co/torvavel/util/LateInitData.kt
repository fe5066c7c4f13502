package co.torvavel.util

/**
 * Holds a value that is set later. Each queued action runs once, either on registration if data is
 * present or on the next set.
 */
class LateInitData<E> {
    private var data: E? = null
    private val pendingActions: ArrayList<(E) -> Unit> = ArrayList()

    fun set(newData: E) {
        val actions: List<(E) -> Unit>

        synchronized(this) {
            data = newData

            actions = ArrayList(pendingActions)
            pendingActions.clear()
        }

        // Actions run outside the lock, so they may call back into this object. A null value still
        // empties the queue, and those actions never run.
        if (newData != null) {
            for (action in actions) {
                action(newData)
            }
        }
    }

    fun whenDataAvailable(action: (E) -> Unit) {
        var newData: E? = null

        synchronized(this) {
            if (data == null) {
                pendingActions.add(action)
            } else {
                // Already in a synchronized block, fetch reference for new data
                newData = data
            }
        }

        // Launch the action if the data was already available
        if (newData != null) {
            action(newData!!)
        }
    }
}
