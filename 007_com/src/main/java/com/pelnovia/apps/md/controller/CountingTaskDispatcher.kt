package com.pelnovia.apps.md.controller

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher

internal class CountingTaskDispatcher(dispatcher: CoroutineDispatcher) : CoroutineDispatcher() {
    /** the number of pending tasks for this dispatcher  */
    private val taskCount = AtomicInteger(0)
    /** the underlying dispatcher  */
    private val wrappedDispatcher: CoroutineDispatcher

    init {
        this.wrappedDispatcher = dispatcher
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // The count goes up before the task is handed on, so a task that is queued but not yet
        // running already counts as pending.
        taskCount.incrementAndGet()
        wrappedDispatcher.dispatch(context, Runnable {
            try {
                block.run()
            } finally {
                taskCount.decrementAndGet()
            }
        })
    }

    /** @return the number of pending tasks for this dispatcher
     */
    fun getPendingTaskCount(): Int {
        return taskCount.get()
    }
}
