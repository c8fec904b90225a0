/*
 * Builds threads for an executor, each named from this factory's pool number and its own running
 * thread counter. Every thread goes into the thread group picked once at construction, and its
 * daemon flag and priority are set to fixed values. The shared companion counter is read once per
 * factory in init, so all threads of one factory carry the same pool number.
 */
package com.tormelin.moboshort.core.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class DefaultNamedThreadFactory : ThreadFactory {
    private val group: ThreadGroup
    private val threadNumber: AtomicInteger = AtomicInteger(1)
    private val namePrefix: String
    private var priority: Int = Thread.NORM_PRIORITY
    private var daemon = false

    init {
        val s: SecurityManager? = System.getSecurityManager()
        // With a security manager present its thread group is used; otherwise the group of the
        // thread constructing the factory is used.
        group = if (s != null) {
            s.getThreadGroup()
        } else {
            Thread.currentThread().threadGroup
        }
        namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-"
    }

    override fun newThread(r: Runnable): Thread {
        // Names count up from 1 per factory, e.g. the third thread of the second factory created
        // is "pool-2-thread-3".
        val t: Thread = Thread(group, r, namePrefix + threadNumber.getAndIncrement())
        try {
            // A new thread takes its daemon status and priority from the thread that creates it,
            // so each is reset here only when it differs from the factory's value.
            if (t.isDaemon != daemon) {
                t.isDaemon = daemon
            }
            if (t.priority != priority) {
                t.priority = priority
            }
        } catch (ignored: Exception) {
        }
        return t
    }

    companion object {
        // Shared across all factories so that each pool gets its own number
        private val poolNumber: AtomicInteger = AtomicInteger(1)
    }
}
