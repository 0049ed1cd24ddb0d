package observer

/**
 * One shared instance through getInstance; the private constructor blocks any other.
 */
class ObserverRegistry private constructor() {
    private val observers: MutableList<ConnectionCallback> = ArrayList()

    /**
     * Duplicates are not checked; each removeObserver call drops one occurrence.
     */
    fun addObserver(observer: ConnectionCallback) {
        observers.add(observer)
    }

    fun removeObserver(observer: ConnectionCallback) {
        observers.remove(observer)
    }

    /**
     * Returns the live list, so callers see later additions and removals.
     */
    fun getObservers(): List<ConnectionCallback> {
        return observers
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
