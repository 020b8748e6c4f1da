/*
 * Sends Runnables to the main thread through a Handler on the main Looper, to a cached pool for
 * background work, or to a single daemon thread that runs tasks one at a time in submission order.
 * runOnMainThread and ensureOnMainThread run the task inline when the caller is already on the
 * main thread and post it otherwise, while delayed work always goes through the Handler.
 */
package com.synolio.app.a03744e7aca4.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 线程工具类
 * 提供线程切换和管理功能
 */
object ThreadUtils {

    private val MAIN_HANDLER = Handler(Looper.getMainLooper())
    private val EXECUTOR = Executors.newCachedThreadPool()
    /**
     * The worker is marked daemon so it does not keep the JVM alive, and tasks queued here run
     * strictly one after another.
     */
    private val DAEMON_EXECUTOR = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable).apply {
            isDaemon = true
            name = "Daemon-Single-Thread"
        }
    }

    /**
     * 在主线程执行任务
     */
    fun runOnMainThread(runnable: Runnable) {
        if (isMainThread()) {
            runnable.run()
        } else {
            MAIN_HANDLER.post(runnable)
        }
    }

    /**
     * 在主线程延迟执行任务
     */
    fun runOnMainThreadDelayed(runnable: Runnable, delayMillis: Long) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis)
    }

    /**
     * 在后台线程执行任务
     */
    fun runOnAsyncThread(runnable: Runnable) {
        EXECUTOR.execute(runnable)
    }

    /**
     * 在后台单线程执行任务（守护线程）
     */
    fun runOnDaemonThread(runnable: Runnable) {
        DAEMON_EXECUTOR.execute(runnable)
    }

    /**
     * 是否在主线程
     */
    fun isMainThread(): Boolean {
        // A thread without a Looper gets null here, so it counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper()
    }

    /**
     * 确保在主线程执行
     */
    fun ensureOnMainThread(runnable: Runnable) {
        if (isMainThread()) {
            runnable.run()
        } else {
            MAIN_HANDLER.post(runnable)
        }
    }

    /**
     * 关闭线程池
     */
    fun shutdown() {
        if (!EXECUTOR.isShutdown) {
            EXECUTOR.shutdown()
        }
    }
}
