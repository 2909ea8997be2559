/*
 * Runs background work on a shared thread pool whose waiting queue orders tasks by priority,
 * higher numbers first. execute wraps each Runnable in a PriorityRunnable. Callback adds onPrepare
 * and onCompleted steps on the main thread around onBackground, which runs on a pool thread. pause
 * and resume hold back pool threads before each task starts, using a lock and a condition.
 */
package org.ralvanix.di.library.executor

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

object DiExecutor {
    private val TAG = "DiExecutor"
    private lateinit var mExecutor: ThreadPoolExecutor
    private val mMainHandler = Handler(Looper.getMainLooper())
    private var mLock = ReentrantLock()
    private var mIsPaused = false
    private var mPauseCondition = mLock.newCondition()

    init {
        val core = Runtime.getRuntime().availableProcessors()
        // For example, with 4 processors the pool keeps 5 core threads, and its maximum is 9.
        val max = core * 2 + 1
        mExecutor =
            object : ThreadPoolExecutor(
                core + 1, max, 30, TimeUnit.SECONDS,
                PriorityBlockingQueue<Runnable>(),
                object : ThreadFactory {
                    // Names threads di-executor-0, di-executor-1 and so on, in creation order.
                    val seq = AtomicLong()
                    override fun newThread(runnable: Runnable): Thread {
                        val result = Thread(runnable)
                        result.name = "di-executor-" + seq.getAndIncrement()
                        return result
                    }
                }
            ) {
                // Runs on the worker thread just before each task. While the executor is paused,
                // the thread blocks here until resume signals it.
                override fun beforeExecute(t: Thread?, r: Runnable?) {
                    if (mIsPaused) {
                        mLock.lock()
                        try {
                            mPauseCondition.await()
                        } finally {
                            mLock.unlock()
                        }
                    }
                }

                // Every task comes through execute, so r is always a PriorityRunnable here.
                override fun afterExecute(r: Runnable?, t: Throwable?) {
                    Log.d(
                        TAG,
                        "已执行完的任务的优先级是：" + (r as PriorityRunnable).priority
                    )
                }
            }
    }

    class PriorityRunnable(val priority: Int, private val runnable: Runnable) :
        Runnable, Comparable<PriorityRunnable> {

        override fun run() {
            runnable.run()
        }

        /**
         * The order is reversed, so a higher priority sorts first. For example, priority 5
         * compares as less than 1, so the queue hands out 5 before 1. Equal priorities have no set
         * order. Only waiting tasks are reordered; a task handed to a free thread starts at once.
         */
        override fun compareTo(other: PriorityRunnable): Int {
            return when {
                priority < other.priority -> 1
                priority > other.priority -> -1
                else -> 0
            }
        }
    }

    /**
     * Priority defaults to 0. Negative values run after 0 when tasks are waiting.
     */
    fun execute(priority: Int = 0, runnable: Runnable) {
        mExecutor.execute(PriorityRunnable(priority, runnable))
    }

    abstract class Callback<T> : Runnable {

        abstract fun onBackground(): T

        abstract fun onCompleted(t: T)

        open fun onPrepare() {
        }

        override fun run() {
            // onPrepare is only posted, not awaited, so it may run on the main thread while
            // onBackground is already running. If onBackground throws, onCompleted is never
            // posted.
            val prepare = Runnable { onPrepare() }
            mMainHandler.post(prepare)
            val t = onBackground()
            // Clears only this callback's pending onPrepare, which is dropped if it has not run
            // yet.
            mMainHandler.removeCallbacks(prepare)
            // onCompleted always runs on the main thread, after onBackground has returned.
            mMainHandler.post { onCompleted(t) }
        }
    }

    /**
     * This affects only tasks that have not started yet; running tasks finish normally.
     */
    fun pause() {
        mLock.lock()
        try {
            mIsPaused = true
            Log.d(TAG, "diExecutor is paused")
        } finally {
            mLock.unlock()
        }
    }

    fun resume() {
        mLock.lock()
        try {
            mIsPaused = false
            // Wakes every pool thread that is blocked in beforeExecute.
            mPauseCondition.signalAll()
        } finally {
            mLock.unlock()
        }
        Log.d(TAG, "diExecutor is resumed")
    }
}
