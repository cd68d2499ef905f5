// Stand-in for AndroidX WorkManager (androidx.work), which no registry here serves: unique one-time and periodic
// work, run for real on one background thread per app, with only the members that this module calls.
package androidx.work

import android.content.Context

import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkerParameters internal constructor()

/**
 * Ignores the parameters, which the library's Worker keeps for its id, input data and tags.
 */
abstract class Worker(context: Context, @Suppress("UNUSED_PARAMETER") parameters: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    class Result private constructor() {
        companion object {
            @JvmStatic
            fun success() = Result()
        }
    }
}

/** A request runs its worker once, or again every [period] milliseconds when that is above 0. */
open class WorkRequest internal constructor(internal val worker: Class<out Worker>, internal val period: Long)

class OneTimeWorkRequest private constructor(worker: Class<out Worker>) : WorkRequest(worker, 0) {
    class Builder(private val worker: Class<out Worker>) {
        fun build() = OneTimeWorkRequest(worker)
    }
}

class PeriodicWorkRequest private constructor(worker: Class<out Worker>, period: Long) : WorkRequest(worker, period) {
    class Builder(private val worker: Class<out Worker>, private val interval: Long, private val unit: TimeUnit) {
        /**
         * Takes any interval; the library raises intervals under 15 minutes to 15.
         */
        fun build() = PeriodicWorkRequest(worker, unit.toMillis(interval))
    }
}

/** REPLACE: queued work under the same name is cancelled first. */
enum class ExistingWorkPolicy { REPLACE }

/** KEEP: work still queued or scheduled under the same name stays, and the new request is dropped. */
enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkInfo(val state: State) {
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

        val isFinished get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "androidx.work").apply { isDaemon = true } }
    /**
     * Work is held only in memory and ends with the process; the library persists it and resumes
     * it after a restart.
     */
    private val works = HashMap<String, Work>()

    private inner class Work(private val request: WorkRequest) : Runnable {
        var state = WorkInfo.State.ENQUEUED
        val future: ScheduledFuture<*> = if (request.period > 0) {
            executor.scheduleAtFixedRate(this, 0, request.period, TimeUnit.MILLISECONDS)
        } else {
            executor.schedule(this, 0, TimeUnit.MILLISECONDS)
        }

        override fun run() {
            if (!move(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)) return
            val ended = try {
                request.worker.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, WorkerParameters()).doWork()
                if (request.period > 0) WorkInfo.State.ENQUEUED else WorkInfo.State.SUCCEEDED
            } catch (error: Exception) {
                error.printStackTrace()
                // An exception here ends periodic work for good; the library never marks periodic
                // work FAILED.
                WorkInfo.State.FAILED
            }
            move(WorkInfo.State.RUNNING, ended)
        }

        fun move(from: WorkInfo.State, to: WorkInfo.State): Boolean = synchronized(this@WorkManager) {
            (state == from).also { if (it) state = to }
        }
    }

    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        if (policy == ExistingWorkPolicy.REPLACE) cancelUniqueWork(name)
        works[name] = Work(request)
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && works[name]?.state?.isFinished == false) return
        works[name] = Work(request)
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        val work = works[name] ?: return
        work.future.cancel(false)
        if (!work.state.isFinished) work.state = WorkInfo.State.CANCELLED
    }

    @Synchronized
    fun getWorkInfosForUniqueWork(name: String): Future<List<WorkInfo>> =
        CompletableFuture.completedFuture(listOfNotNull(works[name]?.let { WorkInfo(it.state) }))

    companion object {
        private val instances = WeakHashMap<Context, WorkManager>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instances.getOrPut(context.applicationContext) { WorkManager(context.applicationContext) }
    }
}
