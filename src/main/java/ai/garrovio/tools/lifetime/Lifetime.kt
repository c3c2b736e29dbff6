package ai.garrovio.tools.lifetime

/**
 * The life of a component: actions registered while it is alive run once, in reverse order, when
 * it terminates.
 */
class Lifetime {
    private val actions = ArrayDeque<() -> Unit>()
    var isAlive = true
        private set

    fun onTerminationIfAlive(action: () -> Unit) {
        // Once terminated, a new action is dropped and never run. addFirst is what gives the
        // reverse order.
        synchronized(actions) { if (isAlive) actions.addFirst(action) }
    }

    fun terminate() {
        // Actions run outside the lock, and an action they register is dropped because isAlive is
        // already false. A second terminate runs nothing.
        val toRun = synchronized(actions) { isAlive = false; actions.toList().also { actions.clear() } }
        toRun.forEach { it() }
    }
}
