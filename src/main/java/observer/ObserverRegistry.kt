/*
 * Keeps one shared list of ConnectionCallback observers, reached through getInstance, which add,
 * remove and clear change directly.
 */
package observer

class ObserverRegistry private constructor() {
    /**
     * The live list, so callers see later additions and removals.
     */
    val observers: MutableList<ConnectionCallback> = ArrayList()

    fun addObserver(observer: ConnectionCallback) {
        observers.add(observer)
    }

    fun removeObserver(observer: ConnectionCallback) {
        // add allows duplicates; remove drops only the first equal entry.
        observers.remove(observer)
    }

    fun clearObservers() {
        observers.clear()
    }

    companion object {

        private val instance = ObserverRegistry()

        @JvmStatic
        fun getInstance(): ObserverRegistry {
            return instance
        }
    }

}
