package androidx.room

import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Executor that hands queued tasks to [R] one at a time; [N] selects the variant. */
class y0_2 : Executor {
    /**
     * The task last handed to R. Null means idle, so the next execute call has to start the queue
     * itself.
     */
    @JvmField
    var Q: Runnable? = null
    @JvmField
    val N: Int
    @JvmField
    val O: Any
    @JvmField
    val P: ArrayDeque<Runnable>
    @JvmField
    val R: Executor


    /**
     * Variant 0 wraps each command in a task that calls d() when it finishes, chaining the queue
     * one task at a time.
     */
    constructor(executor: Executor) : super() {
        this.N = 0
        this.R = executor
        this.P = ArrayDeque<Runnable>()
        this.O = Any()
    }

    constructor(service: ExecutorService) : super() {
        this.N = 2
        this.R = service
        this.P = ArrayDeque<Runnable>()
        this.O = Any()
    }


    /**
     * Variant 1 does the same through task 9 and runs tasks on the TaskExecutor.
     */
    constructor(executor: executors.TaskExecutor) : super() {
        this.N = 1
        this.O = Any()
        this.P = ArrayDeque<Runnable>()
        this.R = executor
    }

    override fun execute(command: Runnable) {
        when (N) {
            0 -> synchronized(O) {
                P.offer(x0_2(0, command, this))
                // The queue is only started when nothing is in flight. A running task picks up the
                // next one through its own d() call.
                if (Q == null) {
                    d()
                }
            }


            1 -> synchronized(O) {
                P.add(x0_2(this, command))
                if (Q == null) {
                    d()
                }
            }

            else -> synchronized(O) {
                P.add(futures.MultiTask(11, this, command))
                if (Q == null) {
                    d()
                }
            }
        }

    }

    /**
     * True while tasks are waiting. The task currently in flight is not counted.
     */
    fun c(): Boolean {

        synchronized(O) {
            return !P.isEmpty()
        }

    }

    fun d() {
        when (N) {

            0 -> {
                synchronized(O) {
                    val poll = P.poll()
                    Q = poll
                    if (poll != null) {
                        R.execute(poll)
                    }
                }
            }

            1 -> synchronized(O) {
                val next = P.poll()
                Q = next
                if (next != null) {
                    (R as executors.TaskExecutor).run {
                        execute(next)
                    }

                }
            }

            else -> {
                val poll: Runnable? = P.poll()
                Q = poll
                if (poll != null) {
                    (R as ExecutorService).execute(poll)
                }
            }
        }

    }


}
